/*
 * Turns delivery orders into sale-out bills during a push conversion. beforeBuildRowCondition
 * drops rows still waiting for delivery or being loaded when the first selected order's bill type
 * settles after delivery. afterConvert then reworks each target bill in turn: it splits entries by
 * sales-order reservation records, fills remaining entries from the inventory scheme, converts
 * base quantities into other units, defaults owners and keepers, and resolves currency and
 * exchange rate. The bills are then passed as one list to an inventory service that sets posting
 * parameters, and its results are copied back by position. Serial numbers from the source rows are
 * finally handed out and saved.
 */
package kd.occ.ocococ.formplugin.botp;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.business.handle.ScmSNHandle;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.business.helper.changemodel.CurrencyHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.formplugin.MdrBillConvertPlugin;

/**
 * @描述: 发货通知单下推销售出库单插件
 */
public class DeliveryOrderPushSaloutPlugin extends MdrBillConvertPlugin {

    /**
     * Asks the conversion to read these extra fields from the source delivery order along with the
     * mapped ones.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        //源单据头字段
        e.addSrcField("deliverystatus");//发货通知状态
        e.addSrcField("billtype");//单据类型
        e.addSrcField("material");//物料
        // Adds the material id path as well as the material itself.
        e.addSrcField(String.join(".", "material", "id"));//物料id

    }

    /**
     * Order matters here: entry splitting must finish before quantities are converted, and owners
     * and keepers are defaulted after the scheme has filled in owner and keeper types.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // The target entity key is used both to find the converted bills and as the first argument
        // to the inventory service.
        String tgtMainType = getTgtMainType().toString();
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] extendedDataEntities = entitySet.FindByEntityKey(tgtMainType);
        // Bills are added in the same order as extendedDataEntities, and the index loop below
        // relies on that to pair each bill with the service's result.
        List<DynamicObject> billList = new ArrayList<>(extendedDataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            List<DynamicObject> newEntryDynObjList = new ArrayList<>(20);
            DynamicObject bill = extendedDataEntity.getDataEntity();
            billList.add(bill);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            DynamicObject invSchemeDynObj = bill.getDynamicObject("invscheme");
            //修改明细行信息
            newEntryDynObjList.addAll(setReserveRecordEntryInfo(entrys, invSchemeDynObj));
            //删除原分录行
            if (newEntryDynObjList.size() > 0) {
                // The entries are replaced only when the list is non-empty. It is empty when no
                // reservation records were found; in that case the original entries were
                // scheme-initialized in place and are kept. When records exist, every original
                // entry is in the list ahead of its split rows, so clearing loses none.
                entrys.clear();
                entrys.addAll(newEntryDynObjList);
            }
            //计算分录行数量
            calculateEntryQty(entrys);
            //处理分录货主/保管者默认值
            setDefaultOwnerAndKeeper(bill);
            //处理金额相关
            processAmount(bill);
        }
        //过账参数赋值
        List<DynamicObject> imBills = (List<DynamicObject>) DispatchServiceHelper
                .invokeBizService("scmc", "im", "InvBillBotpService", "imBillsAfterConvert",
                        new Object[]{tgtMainType, billList});
        //赋值出库单过账参数
        for (int i = 0; i < extendedDataEntities.length; i++) {
            // imBills.get(i) is taken to belong to the i-th converted bill, so the service's list
            // must match billList in size and order.
            ExtendedDataEntity entity = extendedDataEntities[i];
            DynamicObject bill = entity.getDataEntity();
            // Every property is copied from the service's bill onto the converted bill, and the
            // service's bill then becomes the entity's data. Both objects end up holding the
            // posting values.
            DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
            for (IDataEntityProperty dp : properties) {
                bill.set(dp, imBills.get(i).get(dp));
            }
            entity.setDataEntity(imBills.get(i));
        }
        //序列号处理
        handlerSn(extendedDataEntities);
    }

    /**
     * Adds a row filter only for bills that settle after delivery. Otherwise every row may be
     * pushed.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // The check reads only the first selected row, so the first order's bill type decides for
        // the whole push.
        if (isAfterDeliveredSettle(e)) {
            // The description is the text shown to the user for rows that this filter excludes.
            e.setCustFilterDesc("单据核算时点为【发货后核算】不允许下推【待发货和已装车状态】的分录");
            // The same rule is given twice: once as an expression string and once as a QFilter
            // added to the custom filters.
            e.setCustFilterExpression(" deliverystatus  != " + DeliveryStatus.SALE_WAIT_DELIVERY + " and deliverystatus  != " + DeliveryStatus.SALE_TRUCK_LOADING);
            QFilter qFilter1 = new QFilter("deliverystatus", "!=", DeliveryStatus.SALE_WAIT_DELIVERY)
                    .and("deliverystatus", "!=", DeliveryStatus.SALE_TRUCK_LOADING);
            e.getCustQFilters().add(qFilter1);
        }
    }


    /**
     * 设置预约记录中相关仓储信息至销售出库单分录
     */
    private List<DynamicObject> setReserveRecordEntryInfo(DynamicObjectCollection entrys, DynamicObject invSchemeDynObj) {
        // For each entry, the source sales-order entry id is mapped to the order's reservation
        // rows, and the first row's id is used to fetch its reservation records. Example: an entry
        // with baseqty 10 and records of 4 and 3 becomes a row of 4, plus a copied row of 3 (seq
        // 2), plus a remainder row of 3 (seq 3) filled from the scheme.
        Set<String> ignoreKeys = setIgnoreCopyKeys();
        List<DynamicObject> newEntryDynObjList = new ArrayList<>(entrys.size());
        Map<Long, List<DynamicObject>> orderDynObjMap = getOrderDynObjMap(entrys);
        Map<Long, JSONArray> reserveRecordMap = getReserveRecordMap(orderDynObjMap);
        // The running baseqty is reset for each entry only where records exist, and the remainder
        // check runs only in that same branch, so a value left from an earlier entry is never
        // used.
        BigDecimal baseqty = BigDecimal.ZERO;
        for (DynamicObject entry : entrys) {
            boolean initByScheme = true;
            // When the lookup returned no map, nothing is added to the list. Every entry is then
            // only scheme-initialized, and afterConvert keeps the original collection.
            if (!CommonUtils.isNull(reserveRecordMap)) {
                newEntryDynObjList.add(entry);
                // The entry's main bill entry id is looked up against the order reservation rows
                // grouped by reservedetailid.
                long subEntryId = entry.getLong("mainbillentryid");
                List<DynamicObject> reserveEntryDynObjList = orderDynObjMap.get(subEntryId);
                if (reserveEntryDynObjList != null && reserveEntryDynObjList.size() > 0) {
                    // Only the first reservation row of the group is used to find records.
                    long reserveEntryId = reserveEntryDynObjList.get(0).getLong("id");
                    JSONArray jsonArray = reserveRecordMap.get(reserveEntryId);
                    if (jsonArray != null && jsonArray.size() > 0) {
                        initByScheme = false;
                        JSONObject firstJsonObj = jsonArray.getJSONObject(0);
                        // This holds the entry's original base quantity. Each record's quantity is
                        // subtracted from it, leaving what the records do not cover.
                        baseqty = entry.getBigDecimal("baseqty");
                        //默认的取第一条，修改父行数据
                        setOutEntryInfo(entry, firstJsonObj);
                        baseqty = baseqty.subtract(entry.getBigDecimal("baseqty"));
                        //多条记录时，其余记录各生成一行
                        if (jsonArray.size() > 1) {
                            int size = jsonArray.size();
                            for (int i = 1; i < size; i++) {
                                DynamicObject addEntryDynObj = new DynamicObject(entry.getDynamicObjectType());
                                // Copies every field except the ignored keys: seq, receive
                                // address, multilanguage text and the link rows. setNewRowValue
                                // then sets the address and rebuilds the links.
                                DynamicObjectUtils.copyPropertiesWithOutId(addEntryDynObj, entry, ignoreKeys);
                                setOutEntryInfo(addEntryDynObj, jsonArray.getJSONObject(i));
                                newEntryDynObjList.add(addEntryDynObj);
                                baseqty = baseqty.subtract(addEntryDynObj.getBigDecimal("baseqty"));
                                // Passes seq i + 1, so the second record's row gets 2, the third
                                // gets 3, and so on.
                                setNewRowValue(entry, addEntryDynObj, i + 1);
                            }
                        }
                        //如果还有余数，则用默认方案
                        if (BigDecimal.ZERO.compareTo(baseqty) < 0) {
                            DynamicObject addEntryDynObj = new DynamicObject(entry.getDynamicObjectType());
                            DynamicObjectUtils.copyPropertiesWithOutId(addEntryDynObj, entry, ignoreKeys);
                            // The JSON carries only baseqty, so setOutEntryInfo sets warehouse,
                            // lot and the other out fields to null. initEntryByScheme then fills
                            // the blank types and statuses from the scheme.
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("baseqty", baseqty);
                            setOutEntryInfo(addEntryDynObj, jsonObj);
                            initEntryByScheme(addEntryDynObj, invSchemeDynObj);
                            newEntryDynObjList.add(addEntryDynObj);
                            // The remainder row follows all record rows, so its seq is the record
                            // count plus one.
                            setNewRowValue(entry, addEntryDynObj, jsonArray.size() + 1);
                        }
                    }
                }
            }
            //初始化分录行信息
            if (initByScheme) {
                // Entries that had no matching records get their defaults from the bill's
                // inventory scheme instead.
                initEntryByScheme(entry, invSchemeDynObj);
            }
        }
        return newEntryDynObjList;
    }

    /**
     * 计算分录行数量
     *
     * @param entrys
     */
    private void calculateEntryQty(DynamicObjectCollection entrys) {
        // Each quantity is derived from its base counterpart: qty and the remaining, pricing and
        // unverified quantities use the entry unit, and qtyunit2nd uses the auxiliary unit. Rows
        // whose material has no master record are left unchanged.
        for (DynamicObject entry : entrys) {
            // The conversion uses the material's master record id, not the entry material id
            // itself.
            DynamicObject materialDynObj = DynamicObjectUtils.getDynamicObject(entry.getDynamicObject("material"), "masterid");
            if (materialDynObj != null) {
                //出库基本数量
                BigDecimal baseQty = entry.getBigDecimal("baseqty");
                BigDecimal remainReturnBaseQty = entry.getBigDecimal("remainreturnbaseqty");
                BigDecimal remainJoinPriceBaseQty = entry.getBigDecimal("remainjoinpricebaseqty");
                BigDecimal unverifyBaseQty = entry.getBigDecimal("unverifybaseqty");

                // The underscore keys read the referenced unit ids directly. A value of 0 means no
                // unit is set.
                long auxUnitId = entry.getLong(String.join("_", "unit2nd", "id"));//辅单位
                long baseUnitId = entry.getLong(String.join("_", "baseunit", "id"));//基本单位ID
                long unitId = entry.getLong(String.join("_", "unit", "id"));//计量单位ID
                //计算第二数量
                if (auxUnitId > 0) {
                    // The second quantity is set only when an auxiliary unit is present. Otherwise
                    // its value is left unchanged.
                    entry.set("qtyunit2nd", UnitConvertHelper.calculateDestQty(baseQty, materialDynObj.getLong("id"), baseUnitId, auxUnitId));
                }
                //主数量
                entry.set("qty", UnitConvertHelper.calculateDestQty(baseQty, materialDynObj.getLong("id"), baseUnitId, unitId));
                //可退对应主数量
                entry.set("remainreturnqty", UnitConvertHelper.calculateDestQty(remainReturnBaseQty, materialDynObj.getLong("id"), baseUnitId, unitId));
                //可暂估主数量
                entry.set("remainjoinpriceqty", UnitConvertHelper.calculateDestQty(remainJoinPriceBaseQty, materialDynObj.getLong("id"), baseUnitId, unitId));
                //未核销主数量
                entry.set("unverifyqty", UnitConvertHelper.calculateDestQty(unverifyBaseQty, materialDynObj.getLong("id"), baseUnitId, unitId));

            }

        }
    }

    /**
     * 获取预约明细集合
     * key: 预约明细id
     * value: 销售订单预约明细行集合
     *
     * @param outEntryColl
     */
    private Map<Long, List<DynamicObject>> getOrderDynObjMap(DynamicObjectCollection outEntryColl) {
        // Collects the ids of sales orders that the entries came from and loads those orders in
        // full. All of their reservation rows are then grouped by reservedetailid. With no
        // sales-order entries, the result is an empty map.
        Set<Long> mainBillIdSet = new HashSet<>(outEntryColl.size());
        //只取来源于销售订单的分录
        for (DynamicObject saleOutDetail : outEntryColl) {
            // Entries are kept only when their main bill is a sales order with a positive id. The
            // entity name is compared without regard to case.
            if ("ocbsoc_saleorder".equalsIgnoreCase(saleOutDetail.getString("mainbillentity")) && saleOutDetail.getLong("mainbillid") > 0L) {
                mainBillIdSet.add(saleOutDetail.getLong("mainbillid"));
            }
        }
        List<DynamicObject> reserveEntryList = new ArrayList<>(outEntryColl.size());
        if (mainBillIdSet.size() > 0) {
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType("ocbsoc_saleorder");
            // Orders are loaded with the whole sales-order type, so the reservation entry
            // collection is included.
            DynamicObject[] orderDynObjs = BusinessDataServiceHelper.load(mainBillIdSet.toArray(), entityType);
            if (orderDynObjs != null && orderDynObjs.length > 0) {
                for (DynamicObject orderDynObj : orderDynObjs) {
                    DynamicObjectCollection reserveEntryColl = orderDynObj.getDynamicObjectCollection("reserveitementry");
                    if (reserveEntryColl != null && reserveEntryColl.size() > 0) {
                        reserveEntryList.addAll(reserveEntryColl);
                    }
                }
            }
        }
        // Rows sharing a reservedetailid end up in one list, in the order the orders and their
        // rows were loaded.
        return reserveEntryList.stream().collect(Collectors.groupingBy(obj -> obj.getLong("reservedetailid")));
    }

    /**
     * 获取预约记录
     *
     * @param orderDynObjMap
     */
    private Map<Long, JSONArray> getReserveRecordMap(Map<Long, List<DynamicObject>> orderDynObjMap) {
        // Returns null for a null or empty map. setReserveRecordEntryInfo treats that as having no
        // records at all.
        if (orderDynObjMap == null || orderDynObjMap.size() == 0) {
            return null;
        }
        // The ids gathered are the order reservation row ids, which are the same keys that
        // setReserveRecordEntryInfo uses to read the returned map.
        Set<Long> billEntryIdSet = new HashSet<>(20);
        for (Map.Entry<Long, List<DynamicObject>> mapEntry : orderDynObjMap.entrySet()) {
            for (DynamicObject reserveDynObj : mapEntry.getValue()) {
                billEntryIdSet.add(reserveDynObj.getLong("id"));
            }
        }
        Map<Long, JSONArray> reserveRecordMap = null;
        if (billEntryIdSet.size() > 0) {
            // The remote service returns, for each reservation row id, a JSON array of records
            // giving warehouse, owner, lot and quantity details.
            reserveRecordMap = (Map<Long, JSONArray>) DispatchServiceHelper.invokeBizService(
                    "occ", "ocdbd", "ReserveRecordQueryService", "reserveRecordQuery", new Object[]{billEntryIdSet});
        }
        return reserveRecordMap;
    }


    /**
     * 设置出库仓储信息
     *
     * @param entry
     * @param jsonObj
     */
    private void setOutEntryInfo(DynamicObject entry, JSONObject jsonObj) {
        // Copies one reservation record onto an entry. Some JSON keys differ from entry keys, for
        // example lotnum becomes lotnumber. A key missing from the record sets that field to null.
        entry.set("outinvtype", jsonObj.get("invtype"));//出库库存类型
        entry.set("outinvstatus", jsonObj.get("invstatus"));//出库库存状态
        entry.set("outownertype", jsonObj.get("ownertype"));//出库货主类型
        entry.set("outowner", jsonObj.get("owner"));//出库货主
        entry.set("outkeepertype", jsonObj.get("keepertype"));//出库保管者类型
        entry.set("outkeeper", jsonObj.get("keeper"));//出库保管者
        entry.set("warehouse", jsonObj.get("warehouse"));//仓库
        entry.set("location", jsonObj.get("location"));//仓位
        entry.set("lotnumber", jsonObj.get("lotnum"));//批号
        entry.set("project", jsonObj.get("project"));//项目号
        entry.set("producedate", jsonObj.get("producedate"));//生产日期
        entry.set("expirydate", jsonObj.get("expirydate"));//到期日
        // baseqty is overwritten as well, which is why callers read the old value before calling.
        entry.set("baseqty", jsonObj.get("baseqty"));//基本数量


    }


    /**
     * 处理金额
     * 处理汇率
     *
     * @param bill
     */
    private void processAmount(DynamicObject bill) {
        //汇率相关
        BigDecimal exChangeRate = null;
        //Step 1. 汇率
        exChangeRate = bill.getBigDecimal("exchangerate");
        //结算币别
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        // Currency and exchange-rate table fall back to the organization's values only when empty;
        // a set value is kept. Without an org, both stay as they are.
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject exRateTable = bill.getDynamicObject("exratetable");
        if (null == exRateTable || null == currency) {
            //Step 1-1 组织
            DynamicObject org = bill.getDynamicObject("org");
            if (null != org) {
                // The org primary key is cast to Long, so it must be stored as a Long.
                Long orgId = (Long) org.getPkValue();
                if (null == currency) {
                    //从组织获取本位币
                    currency = CurrencyHelper.getCurrency(orgId);
                    bill.set("currency", currency);
                }
                //获取组织主汇率表
                if (null == exRateTable) {
                    exRateTable = CurrencyHelper.getExRateTable(orgId);
                    bill.set("exratetable", exRateTable);
                }
            }
        }
        //汇率为空时计算汇率
        if (null == exChangeRate || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
            //根据汇率表获取汇率值
            Date bizTime = bill.getDate("exratedate");
            //汇率表不为空，汇率日期不为空，币别不为空，计算汇率
            if (null != currency && null != settleCurrency && null != exRateTable && null != bizTime) {
                Long curId = (Long) currency.getPkValue();
                Long settleCurId = (Long) settleCurrency.getPkValue();
                Long exRateTableId = (Long) exRateTable.getPkValue();
                // Converts from the settlement currency to the bill currency at the table's rate
                // on the rate date.
                exChangeRate = CurrencyHelper.getExChangeRate(settleCurId, curId, exRateTableId, bizTime);
                bill.set("exchangerate", exChangeRate);
            }
        }

    }

    /**
     * 判断是否发货后核算
     */
    private boolean isAfterDeliveredSettle(BeforeBuildRowConditionEventArgs e) {
        // Only the first selected row is loaded, and only its bill type field.
        ListSelectedRow listSelectedRow = e.getSelectedRows().get(0);
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "ocococ_deliveryorder", "billtype");

        // Reads the delivery order bill-type parameter for that bill type id.
        DynamicObject billTypeParameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter("ocococ_deliveryorder", "ocococ_delorder_btparam", entity.getLong("billtype_id"));
        //结算时点
        if (null != billTypeParameter && (billTypeParameter.get("settletimepoint") != null)) {
            String settletimepoint = billTypeParameter.get("settletimepoint").toString();
            // A settlement time point of "1" is what this method counts as settling after
            // delivery. Any other value or a missing parameter returns false.
            if ("1".equals(settletimepoint)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 根据库存方案，初始化分录行信息
     *
     * @param entry
     * @param invScheme
     */
    private void initEntryByScheme(DynamicObject entry, DynamicObject invScheme) {
        // With no inventory scheme, the entry is left as it is.
        if (invScheme == null) {
            return;
        }
        boolean isInUpdate = invScheme.getBoolean("isinupdate");
        boolean isOutUpdate = invScheme.getBoolean("isoutupdate");
        //入库仓储信息
        String ownerType = null;
        String keeperType = null;
        DynamicObject invStatus = null;
        DynamicObject invType = null;

        // Inbound owner, keeper, status and type come from the scheme only when the scheme updates
        // inbound stock. Otherwise they stay null.
        if (isInUpdate) {
            ownerType = invScheme.getString("ownertype");
            keeperType = invScheme.getString("keepertype");
            invStatus = invScheme.getDynamicObject("invstatus");
            invType = getDefaultInvType(invScheme);
        }
        //出库仓储信息
        String outOwnerType = null;
        String outKeeperType = null;
        DynamicObject outInvStatus = null;
        DynamicObject outInvType = null;
        if (isOutUpdate) {
            outOwnerType = invScheme.getString("outownertype");
            outKeeperType = invScheme.getString("outkeepertype");
            DynamicObjectCollection outinvstatusentrys = invScheme.getDynamicObjectCollection("outinvstatusentry");
            DynamicObject outinvstatusDyObj = null;
            // Picks the first status row, unless that row is not marked default. In that case the
            // first later row marked default wins. Example: rows A (not default), B (default), C
            // (default) give B, and with no default row A is kept.
            if (outinvstatusentrys != null && outinvstatusentrys.size() > 0) {
                outinvstatusDyObj = outinvstatusentrys.get(0).getDynamicObject("outinvstatus");
                if (!outinvstatusentrys.get(0).getBoolean("outinvstatusisdefault")) {
                    for (int i = 1; i < outinvstatusentrys.size(); i++) {
                        if (outinvstatusentrys.get(i).getBoolean("outinvstatusisdefault")) {
                            outinvstatusDyObj = outinvstatusentrys.get(i).getDynamicObject("outinvstatus");
                            break;
                        }
                    }
                }
            }
            outInvStatus = outinvstatusDyObj;
            outInvType = getDefaultOutInvType(invScheme);
        }

        // Each field is filled only when blank, so values from a reservation record or the
        // conversion are kept. When the scheme gives null, a blank field is set to null.
        if (CommonUtils.isNull(entry.get("ownertype"))) {
            entry.set("ownertype", ownerType);
        }
        if (CommonUtils.isNull(entry.get("keepertype"))) {
            entry.set("keepertype", keeperType);
        }
        if (CommonUtils.isNull(entry.get("outownertype"))) {
            entry.set("outownertype", outOwnerType);
        }
        if (CommonUtils.isNull(entry.get("outkeepertype"))) {
            entry.set("outkeepertype", outKeeperType);
        }
        if (CommonUtils.isNull(entry.get("invstatus"))) {
            entry.set("invstatus", invStatus);
        }
        if (CommonUtils.isNull(entry.get("invtype"))) {
            entry.set("invtype", invType);
        }
        //若已有对应的出库类型和出库库存状态，使用原有值
        if (DynamicObjectUtils.getPkValue(entry.getDynamicObject("outinvstatus")) == 0L) {
            entry.set("outinvstatus", outInvStatus);
        }
        if (DynamicObjectUtils.getPkValue(entry.getDynamicObject("outinvtype")) == 0L) {
            entry.set("outinvtype", outInvType);
        }
    }

    /**
     * 获取库存方案中默认库存类型
     *
     * @param invScheme
     */
    private DynamicObject getDefaultInvType(DynamicObject invScheme) {
        // The inbound type uses the invtypeentry rows and their default flag.
        return getDefaultInvType(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
    }


    /**
     * 获取默认库存类型
     *
     * @param invScheme
     * @param invTypeEntry
     * @param invTypeIsDefault
     * @param invType
     */
    private DynamicObject getDefaultInvType(DynamicObject invScheme, String invTypeEntry, String invTypeIsDefault, String invType) {
        // Returns the type of the first row flagged default, or else the first row's type. It
        // returns null when there are no rows.
        DynamicObjectCollection invtypeEntrys = invScheme.getDynamicObjectCollection(invTypeEntry);
        DynamicObject defaultInvtype = null;
        //找默认库存类型
        if (invtypeEntrys != null && invtypeEntrys.size() > 0) {
            for (DynamicObject invtypeEntry : invtypeEntrys) {
                if (invtypeEntry.getBoolean(invTypeIsDefault)) {
                    defaultInvtype = invtypeEntry.getDynamicObject(invType);
                    break;
                }
            }
            //没有的取第一个
            if (defaultInvtype == null) {
                defaultInvtype = invtypeEntrys.get(0).getDynamicObject(invType);
            }
            return defaultInvtype;
        }
        return defaultInvtype;
    }

    /**
     * Same rule as the inbound type, but over the outbound type rows and their default flag.
     */
    private DynamicObject getDefaultOutInvType(DynamicObject invScheme) {
        return getDefaultInvType(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
    }

    /**
     * 处理分录出入库货主、保管者，获取默认值
     *
     * @param bill
     */
    private void setDefaultOwnerAndKeeper(DynamicObject bill) {
        // Only blank owner and keeper fields are filled, and a blank type gives null. Outowner is
        // filled before owner because an org-type owner copies the outowner just set.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entrys) {
            //设置出库保管者默认值
            if (CommonUtils.isNull(entry.get("outkeeper"))) {
                String outKeeperType = (String) entry.get("outkeepertype");
                Object defaultOutKeeperId = null;
                if (!StringUtils.isEmpty(outKeeperType)) {
                    defaultOutKeeperId = getDefaultOutKeeper(bill, outKeeperType);
                }
                // Set even when no default was found, so the field ends up explicitly null.
                entry.set("outkeeper", defaultOutKeeperId);
            }
            //设置出库货主默认值
            if (CommonUtils.isNull(entry.get("outowner"))) {
                String outOwnerType = (String) entry.get("outownertype");
                Object defaultOutOwnerId = null;
                if (!StringUtils.isEmpty(outOwnerType)) {
                    // An org-type out owner defaults to this entry's settlement org.
                    Object settleOrg = entry.getDynamicObject("entrysettleorg");
                    defaultOutOwnerId = getDefaultOutOwner(bill, outOwnerType, settleOrg);
                }
                entry.set("outowner", defaultOutOwnerId);
            }
            //设置入库保管者默认值
            if (CommonUtils.isNull(entry.get("keeper"))) {
                String keeperType = entry.getString("keepertype");
                Object defaultKeeperId = null;
                if (!StringUtils.isEmpty(keeperType)) {
                    defaultKeeperId = getDefaultKeeper(bill, keeperType);
                }
                entry.set("keeper", defaultKeeperId);
            }
            //设置入库货主默认值
            if (CommonUtils.isNull(entry.get("owner"))) {
                String ownerType = (String) entry.get("ownertype");
                Object defaultOwnerId = null;
                if (!StringUtils.isEmpty(ownerType)) {
                    defaultOwnerId = getDefaultOwner(bill, ownerType, entry.get("outowner"));
                }
                entry.set("owner", defaultOwnerId);
            }

        }
    }

    /**
     * 获取出库保管者默认值
     *
     * @param bill
     * @param type
     */
    private Object getDefaultOutKeeper(DynamicObject bill, String type) {
        // An org type gives the bill's org, and a customer type gives the bill's customer. A
        // supplier type or any other value gives null.
        Object keeper = null;
        if (StringUtils.isEmpty(type)) {
            return null;
        }
        switch (type) {
            case "bos_org":
                keeper = bill.get("org");
                break;
            case "bd_supplier":
                //nothing
                break;
            case "bd_customer":
                keeper = bill.get("customer");
                break;
            default:
                break;
        }
        return keeper;
    }

    /**
     * 获取出库货主默认值
     *
     * @param bill
     * @param type
     */
    private Object getDefaultOutOwner(DynamicObject bill, String type, Object settleOrg) {
        // An org type gives the entry's settlement org, and a customer type gives the bill's
        // customer. Supplier and other types give null.
        Object owner = null;
        if (StringUtils.isEmpty(type)) {
            return owner;
        }
        switch (type) {
            case "bos_org":
                if (settleOrg != null) {
                    owner = settleOrg;
                }
                break;
            case "bd_supplier":
                //nothing
                break;
            case "bd_customer":
                Object customer = bill.get("customer");
                if (customer != null) {
                    owner = customer;
                }
                break;
            default:
                break;
        }
        return owner;
    }

    /**
     * 获取入库保管者默认值
     *
     * @param bill
     * @param type
     */
    private Object getDefaultKeeper(DynamicObject bill, String type) {
        // Same mapping as the outbound keeper: an org type gives the bill org, and a customer type
        // gives the customer.
        Object keeper = null;
        if (StringUtils.isEmpty(type)) {
            return keeper;
        }
        switch (type) {
            case "bos_org":
                keeper = bill.get("org");
                break;
            case "bd_supplier":
                //nothing
                break;
            case "bd_customer":
                keeper = bill.get("customer");
                break;
            default:
                break;
        }
        return keeper;
    }


    /**
     * 获取入库货主默认值
     *
     * @param bill
     * @param type
     * @param outowner
     */
    private Object getDefaultOwner(DynamicObject bill, String type, Object outowner) {
        // An org type copies the outbound owner, and a customer type gives the bill's customer.
        // Supplier and other types give null.
        Object ownerId = null;
        if (StringUtils.isEmpty(type)) {
            return ownerId;
        }
        switch (type) {
            case "bos_org":
                ownerId = outowner;
                break;
            case "bd_supplier":
                //nothing
                break;
            case "bd_customer":
                ownerId = bill.get("customer");
                break;
            default:
                break;
        }
        return ownerId;
    }


    /**
     * 销售出库单 序列号 相关
     *
     * @param entitys 实体数组
     */
    private void handlerSn(ExtendedDataEntity[] entitys) {
        //自动设置主键
        List<DynamicObject> saleOutBills = ScmSNHandle.autoSetPrimaryKey(entitys);
        //收集源发货通知单分录id
        Set<Long> srcBillEntryIds = new HashSet<>();
        // Gathers the source delivery-order entry ids for every entry, so one query can fetch all
        // serial-number data.
        saleOutBills.forEach(r -> r.getDynamicObjectCollection("billentry").forEach(c -> srcBillEntryIds.add(c.getLong("srcbillentryid"))));
        //查询发货通知单sn数据
        Map<Long, List<Object[]>> snDataMap = ScmSNHandle.queryDeliveryOrderSnData(srcBillEntryIds);
        //构建历史序列号
        List<DynamicObject> billSNRelations = new ArrayList<>();
        // Builds one serial-number relation for each entry that has source serial data. The ids
        // read here are taken after the autoSetPrimaryKey call above.
        saleOutBills.forEach(saleOutBill -> {
            saleOutBill.getDynamicObjectCollection("billentry").forEach(saleOutEntry -> {
                // Split rows keep the same source entry id, so they share one list from the map.
                // getTrueSnData removes the numbers each row takes, and the next row gets what is
                // left.
                List<Object[]> snDatas = snDataMap.get(saleOutEntry.getLong("srcbillentryid"));
                if (!CollectionUtils.isEmpty(snDatas)) {
                    //过滤出正确的sn数据
                    List<Object[]> tsnData = getTrueSnData(snDatas, saleOutEntry);
                    billSNRelations.add(ScmSNHandle.buildSaleOutBillSn(saleOutBill.getLong("id"),
                            saleOutEntry.getLong("id"), tsnData));
                }
            });
        });
        //存储相关数据
        if (billSNRelations.size() > 0) {
            //保存出库单
            SaveServiceHelper.save(saleOutBills.toArray(new DynamicObject[saleOutBills.size()]));
            //保存sn历史单据
            SaveServiceHelper.save(billSNRelations.toArray(new DynamicObject[billSNRelations.size()]));
        }
    }

    /**
     * 过滤出sn数据
     * snNum > baseqty 截取前baseqty条sn数据，并从原数据中移除
     * 否则原样返回
     */
    private List<Object[]> getTrueSnData(List<Object[]> snDatas, DynamicObject saleOutEntry) {
        // intValue drops any fraction, so a base quantity of 2.5 takes 2 serial numbers.
        int baseQty = saleOutEntry.getBigDecimal("baseqty").intValue();
        int snNum = snDatas.size();
        // Example: with 5 numbers and rows of 3 then 2, the first row takes 3 and leaves 2. The
        // second row's count is not above 2, so it takes the whole list. A row whose count covers
        // the list takes it without removing anything.
        if (snNum > baseQty) {
            List<Object[]> tSnDatas = new ArrayList<>(snNum);
            for (int i = 0; i < baseQty; i++) {
                Object[] objs = snDatas.get(i);
                tSnDatas.add(objs);
            }
            // removeAll matches by equals, which for arrays is the same reference, so exactly the
            // taken arrays are removed.
            snDatas.removeAll(tSnDatas);
            return tSnDatas;
        }
        return snDatas;
    }


    /**
     * 复制明细，忽略复制的字段
     */
    private Set<String> setIgnoreCopyKeys() {
        // These keys are not copied when an entry is split. Seq and links are reset on the new
        // row, and setNewRowValue copies the receive address and rebuilds the links.
        Set<String> ignoreKeys = new HashSet<>();
        ignoreKeys.add("seq");

        ignoreKeys.add("receiveaddress");


        ignoreKeys.add("multilanguagetext");
        ignoreKeys.add("billentry_lk");
        return ignoreKeys;
    }

    /**
     * 设置新生成的行的相关字段值
     *
     * @param fromObj
     * @param toObj
     */
    private void setNewRowValue(DynamicObject fromObj, DynamicObject toObj, int seq) {
        //收货地址
        toObj.set("receiveaddress", fromObj.get("receiveaddress"));
        //行关联
        DynamicObjectCollection fromEnlkCollect = fromObj.getDynamicObjectCollection("billentry_lk");
        // Adds one link row for each of the source entry's link rows, copying the source table,
        // bill and entry ids. The split row therefore traces back to the same source as the
        // original.
        if (fromEnlkCollect != null && fromEnlkCollect.size() > 0) {
            DynamicObjectCollection entrylk = toObj.getDynamicObjectCollection("billentry_lk");
            for (DynamicObject entryelk : fromEnlkCollect) {
                DynamicObject addEntrylkObj = new DynamicObject(entryelk.getDynamicObjectType());
                // The link seq is the row position given by the caller, such as 2 or 3 for split
                // rows.
                addEntrylkObj.set("seq", seq);
                addEntrylkObj.set("billentry_lk_stableid", entryelk.get("billentry_lk_stableid"));
                addEntrylkObj.set("billentry_lk_sbillid", entryelk.get("billentry_lk_sbillid"));
                addEntrylkObj.set("billentry_lk_sid", entryelk.get("billentry_lk_sid"));
                entrylk.add(addEntrylkObj);
            }
        }
    }
}
