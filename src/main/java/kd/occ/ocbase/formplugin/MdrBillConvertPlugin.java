package kd.occ.ocbase.formplugin;

import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;

/** Common base of the project's conversion plug-ins; it adds nothing to the host's. */
public abstract class MdrBillConvertPlugin extends AbstractConvertPlugIn {
}
