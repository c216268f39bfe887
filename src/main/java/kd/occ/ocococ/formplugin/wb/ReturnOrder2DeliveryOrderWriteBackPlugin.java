/*
 * Writes push status back to return orders after the platform saves the source bills of a delivery
 * order. It reacts only when the source type is ocbsoc_returnorder and the operation is draft,
 * save or delete. The affected return orders are first reloaded by primary key. A draft or save
 * sets an empty pushstatus to "A". A delete clears "A" only when no item line still carries a
 * linked delivery-return quantity. Only the orders that changed are written.
 */
package kd.occ.ocococ.formplugin.wb;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 退货提货单
 */
public class ReturnOrder2DeliveryOrderWriteBackPlugin extends AbstractWriteBackPlugIn {

    // 退货订单状态：初始（默认）
    private static final String OcBsocReturnorder_status_NULL = "";
    // 退货订单下游单据推送状态：提货单推送
    private static final String OcBsocReturnorder_pushstatus_DELIVERYORDER = "A";
    private static final String OP_draft = "draft";

    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);
        BillEntityType srcSubMainType = e.getSrcSubMainType();
        // The operation name picks the branch below, and it is compared without regard to case.
        String opType = this.getOpType();
        // 退货订单回写
        if ("ocbsoc_returnorder".equals(srcSubMainType.getName())) {
            // 源单数据
            DynamicObject[] srcDataEntities = e.getSrcDataEntities();
            // Returns early when there are no source rows, because there is nothing to write back.
            if (srcDataEntities == null || srcDataEntities.length <= 0) {
                return;
            }
            // 重新加载源单数据
            List<Object> pkArray = new ArrayList<>(srcDataEntities.length);
            for (DynamicObject srcDataEntity : srcDataEntities) {
                pkArray.add(srcDataEntity.getPkValue());
            }
            // The source rows are reloaded with the full return-order type, so that pushstatus and
            // the item entries are present for the updates.
            srcDataEntities = BusinessDataServiceHelper.load(pkArray.toArray(), MetadataServiceHelper.getDataEntityType("ocbsoc_returnorder"));

            // 暂存或保存
            if (OP_draft.equalsIgnoreCase(opType) || "save".equalsIgnoreCase(opType)) {
                this.onDeliveryOrderSaveWriteBack(srcDataEntities);
            }
            // 删除
            else if ("delete".equalsIgnoreCase(opType)) {
                this.onDeliveryOrderDeleteWriteBack(srcDataEntities);
            }
        }
    }

    /**
     * 暂存或保存退货提货单，回写退货订单的下推状态
     */
    private void onDeliveryOrderSaveWriteBack(DynamicObject[] returnOrders) {
        List<DynamicObject> updateOrders = new ArrayList<>(returnOrders.length);
        for (DynamicObject returnOrder : returnOrders) {
            // Only an empty status is set, so a pushstatus that is already set is kept.
            if (StringUtils.isEmpty(returnOrder.getString("pushstatus"))) {
                returnOrder.set("pushstatus", OcBsocReturnorder_pushstatus_DELIVERYORDER);
                updateOrders.add(returnOrder);
            }
        }
        if (!CollectionUtils.isEmpty(updateOrders)) {
            // The list stays empty when every order already has a status, and then nothing is
            // saved.
            SaveServiceHelper.save(updateOrders.toArray(new DynamicObject[updateOrders.size()]));
        }
    }


    /**
     * 删除退货提货单，没有关联退货数量时清空退货订单的下推状态
     */
    private void onDeliveryOrderDeleteWriteBack(DynamicObject[] returnOrders) {
        List<DynamicObject> updateOrders = new ArrayList<>(returnOrders.length);
        for (DynamicObject returnOrder : returnOrders) {
            DynamicObjectCollection itemEntrys = returnOrder.getDynamicObjectCollection("itementry");
            // The flag stays true for an order with no item entries, so that order qualifies for
            // clearing.
            boolean isNoReturn = true;
            for (DynamicObject itemEntry : itemEntrys) {
                // Any nonzero joindelireturnbaseqty means another delivery order still links to
                // this return order, so its status must stay.
                if(BigDecimal.ZERO.compareTo(itemEntry.getBigDecimal("joindelireturnbaseqty"))!=0){
                    isNoReturn = false;
                    break;
                }
            }

            // Both conditions must hold. For example, lines with quantities 0 and 0 and status "A"
            // are cleared to empty, while quantities 0 and 5 keep "A".
            if (isNoReturn && OcBsocReturnorder_pushstatus_DELIVERYORDER.equals(returnOrder.getString("pushstatus"))) {
                returnOrder.set("pushstatus", "");
                updateOrders.add(returnOrder);
            }
        }
        if (!CollectionUtils.isEmpty(updateOrders)) {
            // These orders are written through update rather than the save used for the draft and
            // save operations.
            SaveServiceHelper.update(updateOrders.toArray(new DynamicObject[updateOrders.size()]));
        }
    }
}
