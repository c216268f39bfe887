/*
 * Lets the user enter serial numbers for one delivery detail row. The selectserialid operation
 * requires exactly one selected row with a material whose inventory info has enableserial set,
 * then opens ocococ_serialentry modally. createCustomParams supplies the row's identifiers,
 * quantity and current serials, plus the serial ids used by other rows, which are passed as
 * locked. On close, a returned JSONArray replaces the subentryentity rows with one row per entry,
 * reading the same sn and supplyserialid keys that createCustomParams sends.
 */
package kd.occ.ocococ.formplugin.deliveryorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocococ.common.enums.DeliveryOrderTypeEnum;

/**
 * 发货单序列号插件，选择序列号时打开序列号录入界面并回填结果
 */
public class DeliveryOrderSerialEdit extends AbstractBillPlugIn {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // This key is reused as the close-callback action id so closedCallBack can match its own
        // return.
        if (StringUtils.equals(args.getOperateKey(), "selectserialid")) {
            // 校验是否只选中一行订单明细
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] index = entryGrid.getSelectRows();
            // Both no selection and multiple selections are rejected, because serials belong to
            // one row.
            if (index == null || index.length != 1) {
                NotificationUtil.showDefaultTipNotify("请先选中一行订单明细再进行操作。", this.getView());
                return;
            }

            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");

            if (!CollectionUtils.isEmpty(entryEntities)) {
                // The grid's selected index is used directly as the position in the entry
                // collection.
                DynamicObject entryEntity = entryEntities.get(index[0]);
                // 判断当前行商品是否启用序列号，是否存在商品
                long materialId = DynamicObjectUtils.getPkValue(entryEntity, "material");
                // A non-positive id is treated as no material on the row.
                if (materialId <= 0) {
                    NotificationUtil.showDefaultTipNotify("当前行无商品，不允许录入。", this.getView());
                    return;
                }

                QFilter filter = new QFilter("masterid", "=", materialId);
                // Only enableserial is queried, matched on the material's masterid.
                DynamicObject materialInv = QueryServiceHelper.queryOne("bd_materialinventoryinfo", "enableserial", filter.toArray());
                boolean isEnableSerial = DynamicObjectUtils.getBoolean(materialInv, "enableserial");
                if (!isEnableSerial) {
                    NotificationUtil.showDefaultTipNotify("当前商品没有启用序列号、无需录入。", this.getView());
                    return;
                }

                Map<String, Object> customParams = createCustomParams(dataEntity, entryEntities, entryEntity);

                FormShowParameter parameter = FormShowUtils.openNewForm("", "ocococ_serialentry",
                        ShowType.Modal, OperationStatus.ADDNEW, customParams);
                parameter.setCloseCallBack(new CloseCallBack(this, "selectserialid"));
                this.getView().showForm(parameter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }

        String actionId = e.getActionId();
        // Other return types or action ids fall through untouched.
        if (StringUtils.equals(actionId, "selectserialid") && returnData instanceof JSONArray) {
            JSONArray results = (JSONArray)returnData;
            getModel().beginInit();
            // Deleting first and creating exactly results.size() rows keeps row i paired with
            // result i. An empty array clears all serials.
            this.getModel().deleteEntryData("subentryentity");
            this.getModel().batchCreateNewEntryRow("subentryentity", results.size());
            int index = 0;
            for (Object item:results) {
                JSONObject result = (JSONObject) item;
                // The serial entry form returns each serial's id under "supplyserialid".
                long snMainFileId = result.getLongValue("supplyserialid");
                DynamicObjectUtils.setBaseDataByPkValue(getModel(), "scmserialid", snMainFileId, index);
                String sn = result.getString("sn");
                this.getModel().setValue("supplyserialnumber", sn, index);
                index++;
            }

            this.getModel().endInit();
            // Refreshes the subentry grid after the rows written between beginInit and endInit.
            this.getView().updateView("subentryentity");
        }
    }

    /**
     * 构建序列号录入界面参数
     */
    private Map<String, Object> createCustomParams(DynamicObject dataEntity, DynamicObjectCollection entryEntities, DynamicObject entryEntity) {
        // 业务类型、商品、物料、辅助属性、库存组织

        Map<String, Object> customParams = new HashMap<>(5);

        long billTypeId = DynamicObjectUtils.getPkValue(dataEntity, "billtype");
        // Distribution or retail delivery gives "delivery", distribution return gives "return",
        // and any other bill type, including an unset one, gives "posreturn".
        if (billTypeId ==  DeliveryOrderTypeEnum.DISTRIBUTIONDELIVERY.getId() || billTypeId ==  DeliveryOrderTypeEnum.RETAILDELIVERY.getId()) {
            customParams.put("key", "delivery");
        } else if (billTypeId ==  DeliveryOrderTypeEnum.DISTRIBUTIONRETURN.getId()) {
            customParams.put("key", "return");
        } else {
            customParams.put("key", "posreturn");
        }

        long goodsId = DynamicObjectUtils.getPkValue(entryEntity, "item");
        customParams.put("goodsid", goodsId);

        long materialId = DynamicObjectUtils.getPkValue(entryEntity, "material");
        customParams.put("materialid", materialId);

        long auxPtyId = DynamicObjectUtils.getPkValue(entryEntity, "materialass");
        customParams.put("auxpty", auxPtyId);

        long stockOrgId = DynamicObjectUtils.getPkValue(dataEntity, "stockorg");
        customParams.put("stockorg", stockOrgId);

        // ----- 分录序列号初始数据 -------
        BigDecimal qty = DynamicObjectUtils.getBigDecimal(entryEntity, "qty");
        // selectnumber is the row quantity and serialnumber is how many serials are already
        // entered; qty 3 with one serial gives 3 and 1.
        customParams.put("selectnumber", qty);

        // 罗列出实际录入的序列号数据
        JSONArray sns = new JSONArray();
        DynamicObjectCollection serialEntities = DynamicObjectUtils.getDynamicObjectCollection(entryEntity, "subentryentity");
        if (!CollectionUtils.isEmpty(serialEntities)) {
            for (DynamicObject serialEntity : serialEntities) {
                // Each existing serial is sent with the same sn and supplyserialid keys that
                // closedCallBack reads back, plus its comment.
                JSONObject item = new JSONObject();
                String sn = DynamicObjectUtils.getString(serialEntity, "supplyserialnumber");
                item.put("sn", sn);
                long snMainFileId = DynamicObjectUtils.getPkValue(serialEntity, "scmserialid");
                item.put("supplyserialid", snMainFileId);
                String comment = DynamicObjectUtils.getString(serialEntity, "comment");
                item.put("comment", comment);
                sns.add(item);
            }
        }

        customParams.put("entryentity", sns);
        customParams.put("serialnumber", sns.size());

        // ---- 其他分录已选的序列号ID ----
        Set<Long> existIds = new HashSet<>(0);
        // Gathers serial ids already used on other rows; the set drops duplicates and skips ids of
        // 0 or less.
        for (DynamicObject entity : entryEntities) {
            DynamicObjectCollection subEntities = DynamicObjectUtils.getDynamicObjectCollection(entity, "subentryentity");
            // The row's own serials are not locked, so they can be kept or picked again.
            if (entity == entryEntity || CollectionUtils.isEmpty(subEntities)) {
                continue;
            }

            for (DynamicObject subEntity : subEntities) {
                long snMainFileId = DynamicObjectUtils.getPkValue(subEntity, "scmserialid");
                if (snMainFileId > 0) {
                    existIds.add(snMainFileId);
                }
            }
        }

        // Passed as locked serials so the entry form can keep other rows' serials from being
        // chosen again.
        customParams.put("locksnmainfiles", existIds);

        return customParams;
    }
}
