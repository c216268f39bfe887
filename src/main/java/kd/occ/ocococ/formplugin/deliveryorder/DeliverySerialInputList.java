/*
 * Backs a dialog where serial numbers are picked for each goods line of a delivery and then
 * written back to the delivery orders and the bills linked to them. Goods rows (itementry) come
 * from the caller's "list" parameter in afterCreateNewData, and each holds child serial rows
 * (entryentity) filled from a serial picker form opened by the sn field's button. The row being
 * filled travels from click to closedCallBack through the page cache. The serialnumber count on
 * each goods row is recounted whenever serial rows are filled or deleted. On OK the counts are
 * checked, then updateParentView saves the serials into the delivery orders, sale orders and
 * retail bills, pushes the touched delivery orders on, and the dialog returns TRUE to its parent.
 */
package kd.occ.ocococ.formplugin.deliveryorder;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocococ.business.push.AutoPushHelper;
import kd.occ.ocococ.common.util.CommonUtil;

@SuppressWarnings("all")
public class DeliverySerialInputList extends AbstractFormPlugin {

    /**
     * Builds one goods row per map in the "list" parameter, in list order, so map i fills row i. A
     * key missing from a map falls back to 0L, and nothing is built when the list is empty.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Map<String, Object>> list = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("list");
        if (CollectionUtils.isEmpty(list)) {
            return;
        }
        // All rows are created in one batch first, so that each index i used below already exists
        // before its fields are set.
        this.getModel().batchCreateNewEntryRow("itementry", list.size());
        int i = 0;
        for (Map<String, Object> map : list) {
            Object obj = map.getOrDefault("goodsid", 0L);
            // Base data fields are set through the helper by primary key, while selectnumber and
            // saleorderid are stored directly as plain values.
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "goodsid", obj, i);
            obj = map.getOrDefault("materialid", 0L);
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "materialid", obj, i);
            obj = map.getOrDefault("auxpty", 0L);
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "auxpty", obj, i);
            obj = map.getOrDefault("stockorg", 0L);
            DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "stockorg", obj, i);
            obj = map.getOrDefault("selectnumber", 0L);
            this.getModel().setValue("selectnumber", obj, i);
            // updateParentView later matches saleorderid against delivery order entry ids, and a
            // row left at 0 is skipped there.
            obj = map.getOrDefault("saleorderid",0L);
            this.getModel().setValue("saleorderid", obj,i);
            i++;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TextEdit txtSerialNumber = (TextEdit) this.getView().getControl("sn");
        txtSerialNumber.addButtonClickListener(this);
        this.addClickListeners("btnok");
    }

    /**
     * Only deleting serial rows changes the counts, so only entryentity deletions trigger a
     * recount.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String entryKey = e.getEntryProp().getName();
        if (StringUtils.equals(entryKey, "entryentity")) {
            this.updateSerialNumber();
        }
    }

    /**
     * Handles the picker's result, a list of JSON objects that each carry a snmainfile id and an
     * sn text. The first object fills the row saved in the page cache at click time, and each
     * further object goes into a new row inserted right after the last filled one. For example,
     * three results starting at row 2 fill rows 2, 3 and 4.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object data = e.getReturnData();
        if (data == null) {
            return;
        }
        String actionId = e.getActionId();
        if (StringUtils.equals(actionId, "ocococ_snmainfile_query") && data instanceof List) {
            @SuppressWarnings("unchecked")
            List<JSONObject> list = (List<JSONObject>) data;
            if (CollectionUtils.isEmpty(list)) {
                return;
            }
            // Reads back the serial row index that click stored before the picker opened. The key
            // is removed once the rows are filled.
            int idx = CommonUtil.formatStringToInt(this.getPageCache().get("index_" + this.getView().getPageId()));
            // The writes are made between beginInit and endInit, which is why the entryentity view
            // is refreshed by hand afterwards and the counts are recomputed.
            this.getModel().beginInit();
            int length = list.size();
            for (int i = 0; i < length; i++) {
                JSONObject obj = list.get(i);
                long snmainfileId = obj.getLongValue("snmainfile");
                this.getModel().setItemValueByID("supplyserialid", snmainfileId, idx);
                String sn = obj.getString("sn");
                this.getModel().setValue("sn", sn, idx);
                // No row is inserted after the last result, so the rows used match the number of
                // results returned.
                if (i < length - 1) {
                    idx = this.getModel().insertEntryRow("entryentity", idx + 1);
                }
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity");
            this.getPageCache().remove("index_" + this.getView().getPageId());
            this.updateSerialNumber();
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        String key = ctrl.getKey();
        switch (key) {
            case "sn":
                int idx = this.getModel().getEntryCurrentRowIndex("entryentity");
                // The row index is cached because the picker is modal and its result arrives later
                // in closedCallBack, not during this call.
                this.getPageCache().put("index_" + this.getView().getPageId(), String.valueOf(idx));
                this.querySerialNumber(idx);
                break;
            case "btnok":
                this.confirm();
                break;
        }
    }

    /**
     * Stops at the first goods row, counted from 1, whose required quantity selectnumber differs
     * from its count of picked serials. For example, a row needing 3 with 2 picked shows the
     * message and returns. With no goods rows the dialog stays open. Only when every row matches
     * are the bills updated, TRUE returned to the parent and the dialog closed.
     */
    private void confirm() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObjectCollection itementry = DynamicObjectUtils.getDynamicObjectCollection(bill, "itementry");
        int idx = 1;
        for (DynamicObject item : itementry) {
            int selectNumber = DynamicObjectUtils.getInt(item, "selectnumber");
            int serialNumber = DynamicObjectUtils.getInt(item, "serialnumber");
            if (selectNumber != serialNumber) {
                this.getView().showMessage(String.format("第%d行,商品数量与已选择序列号数量不同，请调整后再试。", idx));
                return;
            }
            idx++;
        }
        if (CollectionUtils.isEmpty(itementry)) {
            return;
        }
        this.updateParentView();
        this.getView().returnDataToParent(Boolean.TRUE);
        this.getView().close();
    }

    /**
     * Each goods row's saleorderid is used as a delivery order entry id. The map from that id to
     * the goods row index lets each loaded entry find its row, and when two rows share an id the
     * later row wins.
     */
    private void updateParentView() {
        DynamicObjectCollection itemEntities = this.getModel().getEntryEntity("itementry");
        int count = itemEntities.size();
        Set<Long> orderIdSet = new HashSet<>(count);
        Map<Long, Integer> idxMap = new HashMap<>(count);
        for (int i = 0; i < itemEntities.size(); i++) {
            DynamicObject item = itemEntities.get(i);
            long orderId = DynamicObjectUtils.getLong(item, "saleorderid");
            if (orderId == 0) {
                continue;
            }
            orderIdSet.add(orderId);
            idxMap.put(orderId, i);
        }
        if (CollectionUtils.isEmpty(orderIdSet)) {
            return;
        }
        // Loads only the delivery orders containing one of these entry ids, and reads just the
        // fields from getLogisticsInfo.
        QFilter qFilter = new QFilter("entryentity", "in", orderIdSet);
        String logisticsInfo = this.getLogisticsInfo();
        DynamicObject[] orders = BusinessDataServiceHelper.load("ocococ_deliveryorder",
                logisticsInfo, qFilter.toArray());
        if (orders == null || orders.length <= 0) {
            return;
        }
        Set<Object> pushOrderIds = new LinkedHashSet<>(orders.length);
        for (DynamicObject order : orders) {
            DynamicObjectCollection logisticsEntries = DynamicObjectUtils.getDynamicObjectCollection(order, "entryentity");
            if (CollectionUtils.isEmpty(logisticsEntries)) {
                continue;
            }
            for (DynamicObject logisticsEntry : logisticsEntries) {
                long corebillentryid = DynamicObjectUtils.getPkValue(logisticsEntry);
                // A line not in the list (e.g. one needing no serials) has no index and is skipped.
                Integer index = idxMap.get(corebillentryid);
                if (index == null) {
                    continue;
                }
                DynamicObjectCollection subItemEntities = DynamicObjectUtils.getDynamicObjectCollection(itemEntities.get(index), "entryentity");
                if (CollectionUtils.isEmpty(subItemEntities)) {
                    continue;
                }
                // The entry's displayed serial number is the sn of the first picked serial.
                logisticsEntry.set("deliveryserialnumber", DynamicObjectUtils.getString(subItemEntities.get(0), "sn"));
                DynamicObjectCollection logisticsSubEntries = DynamicObjectUtils.getDynamicObjectCollection(logisticsEntry, "subentryentity");
                if (logisticsSubEntries == null) {
                    continue;
                }
                // The entry's serial sub-rows are cleared and rebuilt, so serials from an earlier
                // confirm do not remain beside the new ones.
                logisticsSubEntries.clear();
                for (DynamicObject serialRow : subItemEntities) {
                    DynamicObject subEntry = logisticsSubEntries.addNew();
                    DynamicObject snmainfile = DynamicObjectUtils.getDynamicObject(serialRow, "supplyserialid");
                    subEntry.set("scmserialid", snmainfile);
                    String serialNumberNumber = DynamicObjectUtils.getString(serialRow, "sn");
                    subEntry.set("supplyserialnumber", serialNumberNumber);
                    String comment = DynamicObjectUtils.getString(serialRow, "comment");
                    subEntry.set("comment", comment);
                    subEntry.set("iscorrect", Boolean.TRUE);
                    // seq is read after addNew, so it numbers the sub-rows 1, 2, 3 in pick order.
                    subEntry.set("seq", logisticsSubEntries.getRowCount());
                    Object coreBillEntryId = DynamicObjectUtils.get(logisticsEntry, "corebillentryid");
                    // This runs once per serial row, so the sale order and retail bill are saved once
                    // for each serial; the order is only noted here for the push.
                    this.updateSaleOrder(coreBillEntryId, snmainfile, serialNumberNumber, order, pushOrderIds);
                }
            }
            // Each order is saved once, after all its matching entries are filled.
            SaveServiceHelper.save(orders);
        }
        // Each noted order is pushed once, after the orders are saved with their serials.
        for (Object orderId : pushOrderIds) {
            AutoPushHelper.autoPushBill(orderId, "ocococ_deliveryorder", "im_saloutbill", "audit");
        }
    }

    /**
     * Opens the picker for the serial row at idx, filtered by the material, auxiliary property and
     * stock org of the goods row that owns that serial row. Multi-select is on, and the ids
     * already picked on any row are passed as locksnmainfiles. The caller's key parameter is
     * passed through unchanged, and closedCallBack receives the result under the same action id.
     */
    private void querySerialNumber(int idx) {
        DynamicObject item = this.getModel().getEntryRowEntity("entryentity", idx);
        DynamicObject entry = (DynamicObject) item.getParent();
        long materialId = DynamicObjectUtils.getPkValue(entry, "materialid");
        long auxptyId = DynamicObjectUtils.getPkValue(entry, "auxpty");
        long stockOrgId = DynamicObjectUtils.getPkValue(entry, "stockorg");
        Map<String, Object> items = new HashMap<String, Object>(0);
        items.put("materialid", materialId);
        items.put("auxpty", auxptyId);
        items.put("stockorg", stockOrgId);
        items.put("ismul", Boolean.TRUE);
        items.put("locksnmainfiles", this.getExistId());
        String key = (String) this.getView().getFormShowParameter().getCustomParam("key");
        items.put("key", key);
        FormShowParameter param = FormShowUtils.openNewForm("", "ocococ_snmainfile_query", ShowType.Modal, OperationStatus.ADDNEW, items);
        param.setCloseCallBack(new CloseCallBack(this, "ocococ_snmainfile_query"));
        this.getView().showForm(param);
    }

    /**
     * Sets each goods row's serialnumber to the number of its serial rows that have a
     * supplyserialid. A row with only typed text or a blank row does not count, so 2 linked rows
     * and 1 blank row give 2.
     */
    private void updateSerialNumber() {
        DynamicObjectCollection itemEntry = this.getModel().getEntryEntity("itementry");
        for (DynamicObject item : itemEntry) {
            DynamicObjectCollection subItemEntry = item.getDynamicObjectCollection("entryentity");
            // Math.toIntExact throws ArithmeticException instead of wrapping if the count ever
            // goes beyond int range.
            int sum = Math.toIntExact(subItemEntry.stream().filter(s -> s.get("supplyserialid") != null).count());
            item.set("serialnumber", sum);
        }
        this.getView().updateView("itementry");
    }

    /**
     * 更新销售订单和零售单的序列号信息，并记下要自动下推销售出库单的发货单
     */
    private void updateSaleOrder(Object coreBillEntryId, DynamicObject supplySerial, String sn ,DynamicObject deliveryOrder, Set<Object> pushOrderIds) {
        // A null core bill entry id leaves the sale order, the retail bill and the push set
        // untouched.
        if (coreBillEntryId == null) {
            return;
        }
        QFilter qFilter = new QFilter("goodsentryentity.salesorderdelivery", "=", Long.parseLong(coreBillEntryId.toString()));
        // The first load reads only the id of the sale order whose delivery sub-entry matches. The
        // full order is then loaded by that id so it can be edited.
        DynamicObject saleOrderId = BusinessDataServiceHelper.loadSingle("ocpos_saleorder", "id", qFilter.toArray());
        if (saleOrderId == null) {
            return;
        }
        DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(saleOrderId.get("id"), "ocpos_saleorder");
        DynamicObjectCollection parentItemEntry = saleOrder.getDynamicObjectCollection("goodsentryentity");
        for (DynamicObject parentItemEntryRow : parentItemEntry) {
            DynamicObjectCollection deliveryEntry = parentItemEntryRow.getDynamicObjectCollection("salesorderdelivery");
            for (DynamicObject deliveryEntryRow : deliveryEntry) {
                // Only the delivery row whose primary key equals the core bill entry id gets the
                // serial record and its sn.
                if (coreBillEntryId.equals(deliveryEntryRow.getPkValue())) {
                    deliveryEntryRow.set("snmainfile", supplySerial);
                    deliveryEntryRow.set("deliveryserialnumber", sn);
                }
            }
        }
        SaveServiceHelper.update(saleOrder);

        // 更新零售单配送分录的序列号
        QFilter fFilter = new QFilter("entryentity.ribilldelivery.srcdeliveryentryid", "=", coreBillEntryId);
        // The retail bill is found by its source delivery entry id. When none matches, only the
        // sale order is updated.
        DynamicObject retailBill = BusinessDataServiceHelper.loadSingle("ocococ_retailbill", "entryentity,srcdeliveryentryid,ribilldelivery,deliveryserialnumber", fFilter.toArray());
        if(retailBill != null){
            DynamicObjectCollection entryEntity = DynamicObjectUtils.getDynamicObjectCollection(retailBill,"entryentity");
            if(!CollectionUtils.isEmpty(entryEntity)){
                for (DynamicObject entryEntityRow : entryEntity) {
                    DynamicObjectCollection riBillDelivery = entryEntityRow.getDynamicObjectCollection("ribilldelivery");
                    if (!CollectionUtils.isEmpty(riBillDelivery)) {
                        for (DynamicObject riBillDeliveryRow : riBillDelivery) {
                            if (coreBillEntryId.equals(riBillDeliveryRow.getLong("srcdeliveryentryid"))) {
                                // The retail bill gets the serial's number field, or the typed sn text
                                // when the row has no serial record, as the sale order does.
                                riBillDeliveryRow.set("deliveryserialnumber", supplySerial != null ? supplySerial.getString("number") : sn);
                            }
                        }
                    }
                }
            }
            SaveServiceHelper.update(retailBill);
        }
        // 记下要自动下推销售出库单的发货单
        if (deliveryOrder != null) {
            // pushOrderIds is a LinkedHashSet, so each delivery order is kept once, in the order
            // it was first noted, however many serials it has.
            pushOrderIds.add(deliveryOrder.getPkValue());
        }
    }

    /**
     * Joins the ids of every serial record linked on any serial row of any goods row, without
     * duplicates, into a comma-separated string for the picker's locksnmainfiles. It returns an
     * empty string when no serial record is linked. The ids follow HashSet order, which is not
     * fixed.
     */
    public String getExistId() {
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("itementry");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return "";
        }
        Set<Long> result = new HashSet<>(entryEntities.size());
        for (DynamicObject entryEntity : entryEntities) {
            DynamicObjectCollection subEntryEntities = entryEntity.getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(subEntryEntities)) {
                continue;
            }
            Set<Long> subResult = subEntryEntities.stream()
                    .filter(x -> x.get("supplyserialid") != null)
                    .map(x -> DynamicObjectUtils.getPkValue(x, "supplyserialid"))
                    .collect(Collectors.toSet());
            result.addAll(subResult);
        }
        if (CollectionUtils.isEmpty(result)) {
            return "";
        }
        return StringUtils.join(result.toArray(), ",");

    }


    /**
     * 物流单据需加载的字段
     */
    public String getLogisticsInfo() {
        // Gives the comma-separated field list for the delivery order load in updateParentView. It
        // covers the entries, their serial sub-rows and the core bill entry id.
        return String.join(",",
                "entryentity", // 分录
                "deliveryserialnumber",  // 分录里的用于展示的序列号
                "subentryentity", "scmserialid", "supplyserialnumber", "comment", // 序列号和备注
                "iscorrect", "corebillentryid" // 是否写回正确，核心单据分录id
        );
    }
}
