/*
 * List plugin for delivery orders. The custom parameter billTypeId, defaulting to 0, selects a
 * sales-delivery or return-recovery view. That view restricts rows to two bill types or one
 * business type, hides one toolbar button, and fills the bill-type filter combo with the same two
 * types. The manual delivery operation first checks the selected bills for items without serial
 * numbers and opens serial input if any are found. Otherwise it requires every bill to be audited
 * and waiting for delivery, then opens a modal mark page. Data returned from that page sets the
 * outbound status and updates linked retail documents.
 */
package kd.occ.ocococ.formplugin.deliveryorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.pagemodel.OcococDeliveryorder;
import kd.occ.ocococ.business.deliveryorder.DeliverySerialHelper;
import kd.occ.ocococ.business.deliveryorder.PosDeliveryOrderStatusHelper;

public class DeliveryOrderList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        // The parameter may arrive as a number or a string, since it is parsed from its string
        // form; when absent it becomes 0, which matches neither key, so no filter is added.
        Long billTypeId = Long.parseLong(customParams.getOrDefault("billTypeId", 0L).toString());
        List<QFilter> filters = e.getCustomQFilters();
        if (OcococDeliveryorder.KEY_salesDelivery.equals(billTypeId)) {
            // 设置标准零售发货单和分销发货单
            QFilter qFilter = new QFilter("billtype.id", "=", Long.parseLong("1038197845456356352"));
            qFilter.or("billtype.id", "=", Long.parseLong("1047118809342782464"));
            qFilter.or("businesstype.id", "=", Long.parseLong("422876630176775168"));
            // 销售发货时，不显示确认收货
            this.getView().setVisible(false, "t_confirmreceive");
            // Added to the custom filters, so it narrows the list together with the user's own
            // filters.
            filters.add(qFilter);
        } else if (OcococDeliveryorder.KEY_returnRecovery.equals(billTypeId)) {
            // 设置标准零售退货单和退货通知单
            QFilter qFilter = new QFilter("billtype.id", "=", Long.parseLong("1047119905381539840"));
            qFilter.or("billtype.id", "=", Long.parseLong("1041299740748200960"));
            qFilter.or("businesstype.id", "=", Long.parseLong("688855385217756160"));
            // 退货回收时，不显示确认送达
            this.getView().setVisible(false, "t_confirmdelivery");
            filters.add(qFilter);
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
        // 是否为F7弹出单据页面
        if (listShowParameter.isLookUp()) {
            return;
        }
        FormShowParameter parameter = getView().getFormShowParameter();
        Map<String, Object> customParams = parameter.getCustomParams();
        Long billTypeId = Long.parseLong(customParams.getOrDefault("billTypeId", 0L).toString());
        for (FilterColumn listFilter : listFilterColumns) {
            // Each common filter column is cast to CommonFilterColumn; only the billtype.name
            // column is replaced.
            CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;
            String fieldName = commFilter.getFieldName();
            //单据类型下拉选择框
            if (fieldName.equals("billtype.name") && (billTypeId.equals(OcococDeliveryorder.KEY_salesDelivery)
                        || billTypeId.equals(OcococDeliveryorder.KEY_returnRecovery))) {
                List<ComboItem> comboItems = getComboItem(billTypeId);
                commFilter.setComboItems(comboItems);
            }
        }
    }

    /**
     * Returns an empty list for null; callers here pass only one of the two keys, each giving two
     * items.
     */
    public List<ComboItem> getComboItem(Long billTypeId) {
        List<ComboItem> comboItems = new ArrayList<>();
        if (billTypeId == null) {
            return comboItems;
        }
        ComboItem item =  new ComboItem();
        ComboItem secondItem = new ComboItem();
        if (billTypeId.equals(OcococDeliveryorder.KEY_salesDelivery)) {
            // Id and value are both the bill-type id as text, the same ids setFilter filters on.
            item.setId("1038197845456356352");
            item.setValue("1038197845456356352");
            item.setCaption(new LocaleString("标准分销发货单"));
            secondItem.setId("1047118809342782464");
            secondItem.setValue("1047118809342782464");
            secondItem.setCaption(new LocaleString("标准零售发货单"));
        } else if (billTypeId.equals(OcococDeliveryorder.KEY_returnRecovery)) {
            item.setId("1047119905381539840");
            item.setValue("1047119905381539840");
            item.setCaption(new LocaleString("标准零售退货单"));
            secondItem.setId("1041299740748200960");
            secondItem.setValue("1041299740748200960");
            secondItem.setCaption(new LocaleString("标准退货通知单"));
        }
        comboItems.add(item);
        comboItems.add(secondItem);
        return comboItems;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click handling on the tbmain toolbar.
        this.addClickListeners("tbmain");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (key) {
            // 手工发货
            case "manualdelivery":
                ListSelectedRowCollection selectedRowCollection = this.getSelectedRows();
                if (selectedRowCollection.isEmpty()) {
                    this.getView().showTipNotification("请选择要执行的数据。");
                    return;
                }
                // Primary keys are de-duplicated because several selected rows can belong to one
                // bill; checkSelectedRow compares counts, so duplicates would make it fail.
                List<Object> ids = selectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue)
                        .distinct().collect(Collectors.toList());
                // Items lacking serial numbers take priority: the serial input page opens and the
                // status check and mark page are not reached.
                List<Map<String, Object>> noSerialList = DeliverySerialHelper.getItemNoSerialList(ids);
                if (!CollectionUtils.isEmpty(noSerialList)) {
                    toSerialInputList(noSerialList);
                } else {
                    // 控制前端校验，仅允许【待发货】状态的点击该按钮
                    if (checkSelectedRow(ids)) {
                        toHandMarkPage();
                    } else {
                        this.getView().showTipNotification("只有已审核且待发货的单据才能手工发货。");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 判断所选单据是否都是已审核且待发货的单据
     * @param ids 所选单据id
     * @return 都是时返回true，否则返回false
     */
    private boolean checkSelectedRow(List<Object> ids){
        QFilter qFilter=new QFilter("deliveryallstatus", "=", DeliveryStatus.SALE_WAIT_DELIVERY);
        qFilter.and("id", "in", ids);
        qFilter.and("billstatus", "=", "C");
        // Counts bills that are waiting for delivery, in the id list and in billstatus "C"; equal
        // sizes mean all qualify, e.g. 3 ids with 2 matches gives false.
        DynamicObjectCollection dyo = QueryServiceHelper.query("ocococ_deliveryorder", "id", qFilter.toArray());
        return dyo.size() == ids.size();
    }
    /**
     * 跳转到标记页面
     */
    protected void toHandMarkPage() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("ocococ_manualmark");
        // The action id "manualdelivery" routes the page's return data into closedCallBack.
        param.setCloseCallBack(new CloseCallBack(this, "manualdelivery"));
        param.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(param);
    }

    /**
     * 跳转到序列号录入页面
     */
    protected void toSerialInputList(List<Map<String, Object>> noSerialList) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("ocococ_seriallistinput");
        param.getOpenStyle().setShowType(ShowType.Modal);
        // The entries without serials are handed to the input page under the custom parameter
        // "list".
        param.setCustomParam("list", noSerialList);
        this.getView().showForm(param);
    }

    /**
     * 根据关闭页面回调事件执行后续操作
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A page closed without return data triggers no update.
        if (null == closedCallBackEvent.getReturnData()) {
            return;
        }
        // 手工发货
        if (closedCallBackEvent.getActionId().equals("manualdelivery")) {
            // The selection is read again when the callback runs and drives which bills are
            // updated.
            ListSelectedRowCollection selectedRowCollection = this.getSelectedRows();
            List<Object> ids = selectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue)
                    .distinct().collect(Collectors.toList());
            QFilter qFilter = new QFilter("id", "in", ids);
            String selectFields = "billtype,entryentity.corebillentryid";
            // Querying an entry field returns one row per entry, so billtype repeats across rows
            // of one bill.
            DynamicObjectCollection entryEntity = QueryServiceHelper.query("ocococ_deliveryorder",
                    selectFields, qFilter.toArray());
            if (CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            // Every selected bill's type counts, so bills of mixed types each update their retail documents.
            Set<Long> billTypeIds = entryEntity.stream().map(s -> s.getLong("billtype")).collect(Collectors.toSet());
            // 获取核心单据分录id
            List<Object> saleOrderSubEntryIds = entryEntity.stream()
                    .map(s -> s.get("entryentity.corebillentryid")).distinct().collect(Collectors.toList());
            DynamicObject returnData = (DynamicObject)closedCallBackEvent.getReturnData();

            // 已出库
            DynamicObject deliveryStatus = BusinessDataServiceHelper.loadSingle(
                    DeliveryStatus.SALE_OUTBOUND,
                    "ococic_deliverstatus"
            );
            // 更新发货单状态
            PosDeliveryOrderStatusHelper.updataDeliveryOrderStatus(saleOrderSubEntryIds, deliveryStatus);
            // 将返回数据更新到发货单
            PosDeliveryOrderStatusHelper.updataReturnDataToDeliveryOrder(saleOrderSubEntryIds, returnData);
            // Same id as the item captioned 标准零售发货单 in getComboItem; the sales orders linked to
            // the entries get the outbound status.
            if (billTypeIds.contains(1047118809342782464L)) {
                // 更新零售单
                PosDeliveryOrderStatusHelper.updataSaleOrderValue("ocpos_saleorder", saleOrderSubEntryIds,
                        "deliverystatus", deliveryStatus);
                PosDeliveryOrderStatusHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "deliverystatus",
                        deliveryStatus);
            }
            // Same id as the item captioned 标准零售退货单 in getComboItem; both blocks run when the
            // selection contains both types.
            if (billTypeIds.contains(1047119905381539840L)) {
                // 更新零售退货单
                PosDeliveryOrderStatusHelper.updataSaleOrderValue("ocpos_saleorder_return",
                        saleOrderSubEntryIds, "deliverystatus", deliveryStatus);
                PosDeliveryOrderStatusHelper.updataRetailOrderStatus(saleOrderSubEntryIds, "deliverystatus",
                        deliveryStatus);
            }
        }
    }

}
