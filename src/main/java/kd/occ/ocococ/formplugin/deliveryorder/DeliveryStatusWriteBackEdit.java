/*
 * Reacts to three operations on a delivery order bill by writing a new delivery status or sign
 * status through DeliveryOrderWriteBackHelper. The work runs in afterDoOperation, after the
 * operation itself, and is chosen by the operation key. Any other key leaves the bill unchanged.
 */
package kd.occ.ocococ.formplugin.deliveryorder;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocococ.business.rewrite.DeliveryOrderWriteBackHelper;

/**
 * 更新物流单据状态编辑插件类
 */
public class DeliveryStatusWriteBackEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private final static String TOOL_BAR = "tbmain";

    /**
     * Each of these keys has to equal the operate key of the operation it handles, or the switch
     * in afterDoOperation never matches it.
     */
    private final static String OP_CONFIRMDELIVERY = "b_confirmdelivery";

    private final static String OP_SIGN = "bar_sign";

    private final static String OP_CONFIRMRECEIVE = "b_confirmreceive";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(TOOL_BAR);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (key != null) {
            // The current bill is passed with its full data, and the target status is loaded by a fixed
            // primary key from the delivery statuses.
            DynamicObject deliveryOrder = this.getModel().getDataEntity(true);
            switch (key){
                case OP_CONFIRMDELIVERY:
                    // Confirm delivery and confirm receive differ only in the target status
                    // record, which each loads by its own fixed key. All three calls pass null as
                    // the second argument.
                    DynamicObject toDeliveryStatus = BusinessDataServiceHelper.loadSingle(1026079259451832320L, "ococic_deliverstatus");
                    DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherDeliveryStatus(deliveryOrder, null, toDeliveryStatus);
                    break;
                case OP_SIGN:
                    // Signing calls the sign-status helper with the code "D" rather than a loaded
                    // status record.
                    DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherSignStatus(deliveryOrder, null,"D");
                    break;
                case OP_CONFIRMRECEIVE:
                    DynamicObject toStatus = BusinessDataServiceHelper.loadSingle(1026079657449208832L, "ococic_deliverstatus");
                    DeliveryOrderWriteBackHelper.updateDeliveryOrderAndOtherDeliveryStatus(deliveryOrder, null, toStatus);
                    break;
            }
        }
    }

}
