// Stand-in for the host platform's API: base of bill form plug-ins (all events no-ops, see AbstractFormPlugin).
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AbstractBillPlugIn extends AbstractFormPlugin {
}
