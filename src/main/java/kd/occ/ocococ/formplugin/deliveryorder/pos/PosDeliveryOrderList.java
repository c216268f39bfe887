/*
 * List plugin that limits the delivery order list to one bill type, given by the opener as the
 * "billTypeId" custom param. For either of the two known ids it hides the toolbar button that does
 * not apply and sets the caption of bills opened from the list.
 */
package kd.occ.ocococ.formplugin.deliveryorder.pos;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QFilter;
import kd.occ.ocococ.formplugin.deliveryorder.DeliveryOrderList;

public class PosDeliveryOrderList extends DeliveryOrderList {
    private static final Long BILLTYPE_SALE_DELIVERY = 1047118809342782464L;
    private static final Long BILLTYPE_RETURN_RECOVERY = 1047119905381539840L;

    /**
     * Does not call super.setFilter, so this method alone adds filters at this hook.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The param may arrive as a String or a number, so it is parsed from toString(). A missing
        // param gives 0, which leaves the list filtered to billtype.id = 0. A non-numeric value
        // throws NumberFormatException.
        long billTypeId = Long.parseLong(customParams.getOrDefault("billTypeId", 0L).toString());
        // The Long constant is unboxed for the comparison. Any other id hides neither button.
        if (billTypeId == BILLTYPE_SALE_DELIVERY) {
            this.getView().setVisible(false, "t_confirmreceive");
        } else if (billTypeId == BILLTYPE_RETURN_RECOVERY) {
            this.getView().setVisible(false, "t_confirmdelivery");
        }
        QFilter filter = new QFilter("billtype.id", "=", billTypeId);
        e.getCustomQFilters().add(filter);
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // Uses the same parsing as setFilter. Ids other than the two constants keep the default
        // caption.
        long billTypeId = Long.parseLong(customParams.getOrDefault("billTypeId", 0L).toString());
        if (billTypeId == BILLTYPE_SALE_DELIVERY) {
            e.getParameter().setCaption("标准零售发货单");
        } else if (billTypeId == BILLTYPE_RETURN_RECOVERY) {
            e.getParameter().setCaption("标准零售退货单");
        }
    }
}
