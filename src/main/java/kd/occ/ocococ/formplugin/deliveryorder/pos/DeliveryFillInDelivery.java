/*
 * Dialog plugin that returns the entered quantity, tracking number and logistics company to its
 * opener. Both OK and Cancel close the view after returning data. Cancel returns null.
 */
package kd.occ.ocococ.formplugin.deliveryorder.pos;

import java.util.EventObject;
import java.util.HashMap;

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
            // Returns the whole data entity to the list; the bill (param type "form") gets a HashMap
            // echoing its params (hide, rowindex, rowIndexString) with quantity, trackingno, logisticcompany.
            case "btnok":
                //返回数据
                DynamicObject dyo = this.getView().getModel().getDataEntity(true);
                // The custom params are copied first, so the three field values overwrite any
                // params with the same names.
                HashMap<String, Object> map = new HashMap<>(this.getView().getFormShowParameter().getCustomParams());
                for (String k : new String[] {"quantity", "trackingno", "logisticcompany"}) {
                    map.put(k, dyo.get(k));
                }
                this.getView().returnDataToParent("form".equals(map.get("type")) ? map : dyo);
                this.getView().close();
                break;
            case "btncancel":
                // A null return value tells the opener's callback that the dialog was cancelled.
                this.getView().returnDataToParent(null);
                this.getView().close();
                break;
        }
    }

}
