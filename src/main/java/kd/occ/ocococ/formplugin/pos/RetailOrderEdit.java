/*
 * After a retail order loads, shows or hides the invoice controls according to openquotype. "1"
 * shows the personal panel, "2" shows the company panel, and any other value hides the invoice
 * type and all three panels.
 */
package kd.occ.ocococ.formplugin.pos;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

public class RetailOrderEdit extends AbstractBillPlugIn {
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String quoType = DynamicObjectUtils.getString(dataEntity, "openquotype");

        // Each case hides the panel of the other buyer kind and shows the invoice type and detail
        // panels alongside its own panel.
        switch (quoType) {
            case "1":
                // 个人
                this.getView().setVisible(Boolean.FALSE, "pnl_company");
                this.getView().setVisible(Boolean.TRUE,  "invoicetype", "pnl_person", "pnl_invoicedetail");

                break;
            case "2":
                // 单位
                this.getView().setVisible(Boolean.FALSE, "pnl_person");
                this.getView().setVisible(Boolean.TRUE,  "invoicetype", "pnl_company", "pnl_invoicedetail");
                break;
            default:
                this.getView().setVisible(Boolean.FALSE, "invoicetype", "pnl_person", "pnl_company", "pnl_invoicedetail");
                break;
        }
    }
}
