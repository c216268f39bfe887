/*
 * Shows a message as a tip notification on the given form view.
 */
package kd.occ.ocbase.common.util.pos;

import kd.bos.form.IFormView;

/** Notifications shown on a view. */
public final class NotificationUtil {
    private NotificationUtil() {
    }

    public static void showDefaultTipNotify(String msg, IFormView view) {
        view.showTipNotification(msg);
    }
}
