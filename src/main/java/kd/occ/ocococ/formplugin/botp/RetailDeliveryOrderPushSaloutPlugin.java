/*
 * Hooks into the conversion of delivery orders into sales-out bills (im_saloutbill). Before rows
 * are built it loads the selected delivery orders and aborts the whole push with one combined
 * message if DeliveryOrderPushHelper rejects any of them. After links are created, each target
 * bill whose bill type number is ocococ_deliveryorder_RD_S first has its entry stock fields reset
 * from its invscheme, then gets owners and keepers from the types just written. After conversion
 * it pre-assigns bill and entry ids and saves a serial-number relation record for each entry whose
 * source delivery-order row carries a delivery serial number.
 */
package kd.occ.ocococ.formplugin.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocococ.business.push.DeliveryOrderPushHelper;

public class RetailDeliveryOrderPushSaloutPlugin extends AbstractConvertPlugIn {

    private static final String KEY_IM_SALOUTBILL = "im_saloutbill";
    private static final String KEY_TABLE_SALOUTBILL = "t_im_saloutbill";
    private static final String KEY_BILLENTRY = "billentry";
    private static final String KEY_TABLE_BILLENTRY = "t_im_saloutbillentry";
    private static final String KEY_SBS_BILLSNRELATION = "sbs_billsnrelation";
    private static final String KEY_SRCBILLENTRYID = "srcbillentryid";
    /**
     * Source delivery-order entry columns read in afterConvert; saveBillSNRelation matches the
     * entry id against each target entry's srcbillentryid and copies the delivery serial number
     * into the relation.
     */
    private static final String KEY_SELECT_FIELD = "entryentity.id,entryentity.deliveryserialnumber,entryentity.qty,entryentity.unit.id";

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs args) {
        List<ListSelectedRow> listSelectedRows = args.getSelectedRows();

        if(CollectionUtils.isEmpty(listSelectedRows)) {
            return;
        }

        // Only the primary keys of the selected list rows are kept; the full orders are loaded in
        // one call below.
        List<Object> primaryIds = new ArrayList<>(listSelectedRows.size());
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            Object primaryId = listSelectedRow.getPrimaryKeyValue();
            primaryIds.add(primaryId);
        }

        StringBuilder sb = new StringBuilder();
        DynamicObject[] deliveryOrders = BusinessDataServiceHelper.load(primaryIds.toArray(), MetadataServiceHelper.getDataEntityType("ocococ_deliveryorder"));
        for (DynamicObject deliveryOrder : deliveryOrders) {

            // An order without a delivery all-status is skipped, so it is never checked and can
            // never block the push.
            DynamicObject deliveryallstatus = deliveryOrder.getDynamicObject("deliveryallstatus");
            if(deliveryallstatus == null)
                continue;

            DynamicObject billtype = deliveryOrder.getDynamicObject("billtype");
            String billtypenumber = billtype.getString("number");
            // A non-empty return means the order may not be pushed; messages are concatenated with
            // no separator, so each message must carry its own punctuation.
            String custFilterDesc = DeliveryOrderPushHelper.checkDeliveryOrderAllowPush(deliveryOrder, billtypenumber);
            if(!StringUtils.isEmpty(custFilterDesc)) {
                sb.append(custFilterDesc);
            }
        }

        // Throwing here aborts the conversion for every selected row, not just the rejected ones:
        // with three orders selected and one rejected, none is converted.
        if (sb.length() > 0) {
            throw new KDBizException(sb.toString());
        }
    }

    @Override
    public void afterCreateLink(AfterCreateLinkEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only entities of the target main type are visited, so entry-level entities in the set
        // are ignored.
        ExtendedDataEntity[] billDataEntities = entitySet.FindByEntityKey(getTgtMainType().toString());
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObject dataEntity = billDataEntity.getDataEntity();

            DynamicObject billType = dataEntity.getDynamicObject("billtype");
            String billTypeNumber = billType.getString("number");
            // Only target bills of the RD-S bill type get their inventory scheme fields and
            // owner/keeper values reset; other bill types keep the converted values.
            if(StringUtils.equals(billTypeNumber,
                    "ocococ_deliveryorder_RD_S")) { //RD-S
                initNewEntityScheme(dataEntity);
            }
        }
    }

    @Override
    public void afterConvert(AfterConvertEventArgs args) {

        // Every sales-out bill in the target set gets a generated id, and its entries get
        // serial-number relations that point at that bill.
        super.afterConvert(args);

        ExtendedDataEntity[] billDatas = args.getTargetExtDataEntitySet().FindByEntityKey(KEY_IM_SALOUTBILL);
        if(billDatas.length == 0) {
            return;
        }

        // The bill ids are allocated here, before saving, so the relation records can point at the
        // bills and their entries before the bills themselves exist.
        for (ExtendedDataEntity billData : billDatas) {
            // Each id comes from the t_im_saloutbill sequence, so it is the value the bill will
            // keep when saved.
            billData.setValue("id", DB.genLongId(KEY_TABLE_SALOUTBILL));
        }

        // Entries are gathered across all target bills at once, so entries of different bills
        // share one batch below.
        ExtendedDataEntity[] billDataEntry = args.getTargetExtDataEntitySet().FindByEntityKey(KEY_BILLENTRY);
        if(billDataEntry == null || billDataEntry.length == 0) {
            return;
        }

        List<Long> lstSrcEntryId = new ArrayList<>(0);
        // Builds a distinct list of source entry ids; entries pointing at source rows 5, 5 and 7
        // give [5, 7], so the query asks for each row once.
        for (ExtendedDataEntity dataEntity : billDataEntry) {
            long srcEntryId = (Long)dataEntity.getValue(KEY_SRCBILLENTRYID);
            if(!lstSrcEntryId.contains(srcEntryId))
                lstSrcEntryId.add(srcEntryId);
        }

        QFilter filter = new QFilter("entryentity.id", "in", lstSrcEntryId.toArray());
        DynamicObjectCollection docSrcEntry = QueryServiceHelper.query("ocococ_deliveryorder", KEY_SELECT_FIELD, filter.toArray());
        // If no source rows are found, this returns before saveBillSNRelation, so no entry ids are
        // assigned here and no relation is saved.
        if(CollectionUtils.isEmpty(docSrcEntry)) {
            return;
        }

        saveBillSNRelation(docSrcEntry, billDataEntry);
    }

    /**
     * Assigns every target entry its id, then builds one serial-number relation per entry that has
     * a material, a unit and a source row with a non-empty delivery serial number, and saves all
     * such relations in one call.
     */
    private void saveBillSNRelation(DynamicObjectCollection docSrcEntry, ExtendedDataEntity[] billDataEntry) {
        // One batch of ids sized to the entry array, so entry i always receives entryIds[i].
        long[] entryIds = DB.genLongIds(KEY_TABLE_BILLENTRY, billDataEntry.length);
        List<DynamicObject> lstBillSNRelation = new ArrayList<>(0);
        for (int i = 0; i < billDataEntry.length; i++) {
            // The id is set before any of the skips below, so skipped entries still get an id.
            billDataEntry[i].setValue("id", entryIds[i]);
            long srcEntryId = (Long)billDataEntry[i].getValue(KEY_SRCBILLENTRYID);
            DynamicObject doMaterial = (DynamicObject)billDataEntry[i].getValue("material");
            if(doMaterial == null)
                continue;
            DynamicObject doUnit = (DynamicObject)billDataEntry[i].getValue("unit");
            if(doUnit == null)
                continue;
            // Linear search over the queried source rows for each entry, taking the first row
            // whose entry id matches srcbillentryid.
            DynamicObject srcEntry = docSrcEntry.stream().filter(x -> DynamicObjectUtils.getLong(x, "entryentity.id") == srcEntryId).findFirst().orElse(null);
            if(srcEntry != null) {
                String serialNo = DynamicObjectUtils.getString(srcEntry,"entryentity.deliveryserialnumber");
                if(StringUtils.isEmpty(serialNo))
                    continue;
                DynamicObject billSNRelation = BusinessDataServiceHelper.newDynamicObject(KEY_SBS_BILLSNRELATION);
                billSNRelation.set("billtype", KEY_IM_SALOUTBILL);
                billSNRelation.set("entrykey", KEY_BILLENTRY);
                // The relation points at the bill that holds this entry.
                billSNRelation.set("billid", billDataEntry[i].getDataEntity().getParent().getPkValue());
                billSNRelation.set("entryid", entryIds[i]);
                billSNRelation.set("material", DynamicObjectUtils.getPkValue(doMaterial));
                billSNRelation.set("unit", DynamicObjectUtils.getPkValue(doUnit));

                // qty is read from the freshly created record and incremented below; a record
                // whose qty starts at 0 ends at 1.
                Integer qty = (Integer) billSNRelation.get("qty");
                DynamicObjectCollection docSNEntry = DynamicObjectUtils.getDynamicObjectCollection(billSNRelation, "entryentity");
                if(docSNEntry != null) {
                    DynamicObject doSNEntry = (DynamicObject) docSNEntry.getDynamicObjectType().createInstance();
                    billSNRelation.set("qty", qty + 1);
                    // seq is the collection size plus one, so the first serial-number line of a
                    // new record gets seq 1.
                    doSNEntry.set("seq", docSNEntry.size() + 1);
                    doSNEntry.set("snnumber", serialNo);
                    docSNEntry.add(doSNEntry);

                    // A relation is queued only when its serial-number entry collection exists, so
                    // every saved relation holds its serial number.
                    lstBillSNRelation.add(billSNRelation);
                }
            }
        }

        // The relations are saved during conversion, before the sales-out bills themselves are
        // saved, which is why the ids were allocated beforehand.
        if(lstBillSNRelation.size() > 0) {
            SaveServiceHelper.save(lstBillSNRelation.toArray(new DynamicObject[0]));
        }
    }

    /**
     * initEntityValue must run first: setDefaultOwnerAndKeeper reads the ownertype, keepertype and
     * outkeepertype values it writes onto each entry.
     */
    private void initNewEntityScheme(DynamicObject dataEntity) {
        DynamicObject invScheme = dataEntity.getDynamicObject("invscheme");
        initEntityValue(dataEntity, invScheme);
        setDefaultOwnerAndKeeper(dataEntity);
    }

    /**
     * Resets every entry's stock fields from the scheme: owners and keepers are cleared, and their
     * types and the stock status and type are taken from the scheme, or left null when the
     * matching in or out update flag is off; a null scheme leaves the bill untouched.
     */
    public static void initEntityValue(DynamicObject dataEntity , DynamicObject invScheme) {
        if(invScheme == null){
            return;
        }
        //是否启用入库库存
        boolean isInupdate = invScheme.getBoolean("isinupdate");
        //是否启用出库库存
        boolean isOutupdate = invScheme.getBoolean("isoutupdate");

        //收货存管方类型
        String ownertype = null;

        //收货保管方类型
        String keepertype = null;

        //收货库存状态
        DynamicObject invstatus = null;

        //收货库存类型
        DynamicObject invtype = null;

        if(isInupdate){
            ownertype = invScheme.getString("ownertype");
            keepertype = invScheme.getString("keepertype");
            invstatus = getDefaultInvStatus(invScheme);
            invtype = getDefaultInvType(invScheme);
        }

        //发货存管方类型
        String outownertype = null;

        //发货保管方类型
        String outkeepertype = null;

        //发货库存状态
        DynamicObject outinvstatus = null;

        if(isOutupdate){
            outownertype = invScheme.getString("outownertype");
            outkeepertype = invScheme.getString("outkeepertype");
            outinvstatus = getDefaultOutInvStatus(invScheme);
        }

        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entrys) {
            // Owners and keepers are cleared here and filled again by setDefaultOwnerAndKeeper
            // from the types set just after.
            entry.set("owner", null);
            entry.set("keeper", null);
            entry.set("ownertype", ownertype);
            entry.set("keepertype", keepertype);

            entry.set("outowner", null);
            entry.set("outkeeper", null);
            entry.set("outownertype", outownertype);
            entry.set("outkeepertype", outkeepertype);

            entry.set("invstatus", invstatus);
            entry.set("invtype", invtype);

            entry.set("outinvstatus", outinvstatus);
        }
    }

    public static DynamicObject getDefaultInvType(DynamicObject invScheme){
        return getDefaultObject(invScheme, "invtypeentry", "invtypeisdefault", "invtype");
    }

    /**
     * Returns the target of the first entry row whose flag field is true, falling back to the
     * first row's target when no row is flagged; for rows A (unflagged), B (flagged), C (flagged)
     * it returns B's, for none flagged A's, and null when the collection is null or empty.
     */
    private static DynamicObject getDefaultObject(DynamicObject invScheme, String invTypeEntry, String invTypeIsDefault, String invType) {
        DynamicObjectCollection invtypeEntrys = invScheme.getDynamicObjectCollection(invTypeEntry);
        DynamicObject defaultInvtype = null;
        if(invtypeEntrys != null && invtypeEntrys.size() > 0){
            for (DynamicObject invtypeEntry : invtypeEntrys) {
                // The null check lets a row with no flag value count as not default instead of
                // being read as a boolean.
                if(invtypeEntry.get(invTypeIsDefault) != null && invtypeEntry.getBoolean(invTypeIsDefault)){
                    defaultInvtype = invtypeEntry.getDynamicObject(invType);
                    break;
                }
            }
            // 如果都没有设置，那么使用第一条
            if(defaultInvtype == null){
                defaultInvtype = invtypeEntrys.get(0).getDynamicObject(invType);
            }
            return defaultInvtype;
        }else {
            return defaultInvtype;
        }
    }

    public static DynamicObject getDefaultOutInvType(DynamicObject invScheme){
        return getDefaultObject(invScheme, "outinvtypeentry", "outinvtypeisdefault", "outinvtype");
    }


    public static DynamicObject getDefaultInvStatus(DynamicObject invScheme){
        return getDefaultObject(invScheme, "invstatusentry", "invstatusisdefault", "invstatus");
    }

    public static DynamicObject getDefaultOutInvStatus(DynamicObject invScheme){

        return getDefaultObject(invScheme, "outinvstatusentry", "outinvstatusisdefault", "outinvstatus");
    }

    /**
     * Fills each entry's out-keeper, out-owner, keeper and owner from the bill header according to
     * the type fields on the entry; an empty type leaves that party null.
     */
    public void setDefaultOwnerAndKeeper(DynamicObject dataEntity) {
        boolean initialized = dataEntity.isInitialized();
        if(!initialized){
            dataEntity.beginInit();
        }
        DynamicObjectCollection entrys = dataEntity.getDynamicObjectCollection("billentry");
        for (DynamicObject entry : entrys) {
            // 发货保管方
            String outKeeperType = (String)entry.get("outkeepertype");
            Object defaultOutKeeperId = null;
            if(!StringUtils.isEmpty(outKeeperType)) {
                defaultOutKeeperId = getDefaultOutKeeper(dataEntity, outKeeperType);
            }
            entry.set("outkeeper", defaultOutKeeperId);

            // 发货存管方
            entry.set("outowner", dataEntity.get("org"));

            // 收货保管方
            String keeperType = entry.getString("keepertype");
            Object defaultKeeperId = null;
            if(!StringUtils.isEmpty(keeperType)) {
                defaultKeeperId = getDefaultKeeper(dataEntity, keeperType);
            }
            entry.set("keeper", defaultKeeperId);

            // 收货存管方
            String ownerType = (String)entry.get("ownertype");
            Object defaultOwnerId = null;
            if(!StringUtils.isEmpty(ownerType)) {
                // The out-owner just set is passed in, so a bos_org owner type makes the receiving
                // owner equal to the bill's org.
                defaultOwnerId = getDefaultOwner(dataEntity, ownerType, entry.get("outowner"));
            }
            entry.set("owner", defaultOwnerId);
        }
    }

    /**
     * Maps a keeper type to a header field: bos_org gives org, bd_customer gives customer, any
     * other type gives null.
     */
    public Object getDefaultOutKeeper(DynamicObject dataEntity, String type){
        Object keeper = null;
        if(StringUtils.isEmpty(type)) {
            return null;
        }

        switch (type){
            case "bos_org":
                keeper = dataEntity.get("org");
                break;
            case "bd_customer":
                keeper = dataEntity.get("customer");
                break;
            default:break;

        }
        return keeper;
    }

    /**
     * Same type mapping as the other lookups, except bos_org returns the settlement org passed in
     * rather than a header field.
     */
    public Object getDefaultOutOwner(DynamicObject dataEntity, String type , Object settleOrg){
        Object owner = null;
        if(StringUtils.isEmpty(type)) {
            return null;
        }
        switch (type){
            case "bos_org":
                if(settleOrg != null){
                    owner = settleOrg;
                }
                break;
            case "bd_customer":
                Object customer = dataEntity.get("customer");
                if(customer != null){
                    owner = customer;
                }
                break;
            default:break;

        }
        return owner;
    }

    /**
     * Receiving keeper lookup: bos_org gives the bill's org, bd_customer gives customer, anything
     * else null.
     */
    public Object getDefaultKeeper(DynamicObject dataEntity, String keepertype) {
        if(StringUtils.isEmpty(keepertype)) {
            return null;
        }
        Object keeper = null;

        switch (keepertype){
            case "bos_org":
                keeper = dataEntity.get("org");
                break;
            case "bd_customer":
                keeper = dataEntity.get("customer");
                break;
            default:break;

        }

        return keeper;
    }

    /**
     * Receiving owner lookup: bos_org reuses the given out-owner, bd_customer takes the bill's
     * customer, anything else gives null.
     */
    public Object getDefaultOwner(DynamicObject dataEntity, String type, Object outOwner) {

        if(StringUtils.isEmpty(type)) {
            return null;
        }
        Object ownerId = null;
        switch (type){
            case "bos_org":
                ownerId = outOwner;
                break;
            case "bd_customer":
                ownerId = dataEntity.get("customer");
                break;
            default:break;

        }
        return ownerId;
    }

}
