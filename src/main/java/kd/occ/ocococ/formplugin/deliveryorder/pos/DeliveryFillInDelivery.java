package kd.occ.ocococ.formplugin.deliveryorder.pos;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;

public class DeliveryFillInDelivery extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        switch (source.getKey()) {
            // Returns the whole data entity of this form to the parent.
            case "btnok":
                //返回数据
                DynamicObject dyo = this.getView().getModel().getDataEntity(true);
                this.getView().returnDataToParent(dyo);
                this.getView().close();
                break;
            // Explicitly returns null so the parent receives no data for a cancel.
            case "btncancel":
                this.getView().returnDataToParent(null);
                this.getView().close();
                break;
        }
    }

}
