/*
 * Turns each service-outlet delivery order entry's serial number into a serial-number link on the
 * sales-out bill entry converted from it. Bill ids are generated first, and then entry ids. Next,
 * the source entries' serial number, quantity and unit are queried in one batch by entry id. For
 * each target entry with a material, a unit, a matching source row and a non-empty serial number,
 * a relation holding that single serial is built. All relations are saved together.
 */
package kd.occ.ocococ.formplugin.botp.deliveryorder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 服务网点送货单转销售出库单插件
 *
 */
public class PosDeliveryOrderCvtSaloutBillPlugin extends AbstractConvertPlugIn {
	// 销售出库单
	private static final String KEY_IM_SALOUTBILL = "im_saloutbill";
	// 销售出库单
	private static final String KEY_TABLE_SALOUTBILL = "t_im_saloutbill";
	// 分录
	private static final String KEY_BILLENTRY = "billentry";
	// 分录
	private static final String KEY_TABLE_BILLENTRY = "t_im_saloutbillentry";
	// 序列号关联信息
	private static final String KEY_SBS_BILLSNRELATION = "sbs_billsnrelation";
	// 对应来源分录ID
	private static final String KEY_SRCBILLENTRYID = "srcbillentryid";
	// 逗号隔开的键名
	private static final String KEY_SELECT_FIELD = "entryentity.id,entryentity.deliveryserialnumber,"
			+ "entryentity.qty,entryentity.unit.id";

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		// Every sales-out bill in the set gets a new id, and its entries get serial links that
		// point at that bill.
		ExtendedDataEntity[] billDatas = e.getTargetExtDataEntitySet().FindByEntityKey(KEY_IM_SALOUTBILL);
		if (billDatas.length == 0) {
			return;
		}
		// 生成新单Id
		for (ExtendedDataEntity billData : billDatas) {
			// Ids are assigned before the entries are handled, because each relation's billid is
			// read from the entry's parent bill.
			billData.setValue("id", DB.genLongId(KEY_TABLE_SALOUTBILL));
		}

		// 分录处理
		ExtendedDataEntity[] billDataEntry = e.getTargetExtDataEntitySet().FindByEntityKey(KEY_BILLENTRY);
		if (billDataEntry == null || billDataEntry.length == 0) {
			return;
		}
		// 批量来源分录ID列表
		List<Long> lstSrcEntryId = new ArrayList<>(0);
		for (ExtendedDataEntity dataEntity : billDataEntry) {
			// The cast unboxes the value, so each entry must carry a source entry id. Duplicate
			// ids are kept once for the query.
			long srcEntryId = (Long) dataEntity.getValue(KEY_SRCBILLENTRYID);
			if (!lstSrcEntryId.contains(srcEntryId)) {
				lstSrcEntryId.add(srcEntryId);
			}
		}
		// 批量查询源单数据
		QFilter filter = new QFilter("entryentity.id", "in", lstSrcEntryId.toArray());
		DynamicObjectCollection docSrcEntry = QueryServiceHelper.query("ocococ_deliveryorder",
				KEY_SELECT_FIELD, filter.toArray());
		// When no source rows come back, saveBillSNRelation is not called, so the entries do not
		// get the ids it generates.
		if (CollectionUtils.isEmpty(docSrcEntry)) {
			return;
		}
		// 序列号处理
		saveBillSNRelation(docSrcEntry, billDataEntry);
	}

	/**
	 * 序列号处理
	 *
	 * @param docSrcEntry     源分录数据
	 * @param billDataEntry   目标分录数据
	 */
	private void saveBillSNRelation(DynamicObjectCollection docSrcEntry, ExtendedDataEntity[] billDataEntry) {
		// 生成分录ID
		long[] entryIds = DB.genLongIds(KEY_TABLE_BILLENTRY, billDataEntry.length);
		// 序列号关联信息表
		List<DynamicObject> lstBillSNRelation = new ArrayList<>(0);
		for (int i = 0; i < billDataEntry.length; i++) {
			// Every entry gets its generated id before the checks below, including entries that
			// are later skipped.
			billDataEntry[i].setValue("id", entryIds[i]);
			long srcEntryId = (Long) billDataEntry[i].getValue(KEY_SRCBILLENTRYID);
			// 物料
			DynamicObject doMaterial = (DynamicObject) billDataEntry[i].getValue("material");
			if (doMaterial == null) {
				continue;
			}
			// 单位
			DynamicObject doUnit = (DynamicObject) billDataEntry[i].getValue("unit");
			if (doUnit == null) {
				continue;
			}
			// The matching source row is found by a linear scan of the query result for each
			// target entry.
			DynamicObject srcEntry = docSrcEntry.stream()
					.filter(x -> DynamicObjectUtils.getLong(x, "entryentity.id") == srcEntryId).findFirst()
					.orElse(null);
			if (srcEntry == null) {
				continue;
			}
			// 序列号
			String serialNo = DynamicObjectUtils.getString(srcEntry, "entryentity.deliveryserialnumber");
			if (StringUtils.isEmpty(serialNo)) {
				continue;
			}
			// 序列号关联表
			DynamicObject billSNRelation = BusinessDataServiceHelper.newDynamicObject(KEY_SBS_BILLSNRELATION);
			billSNRelation.set("billtype", KEY_IM_SALOUTBILL);
			billSNRelation.set("entrykey", KEY_BILLENTRY);
			// 分录所属的目标单ID
			billSNRelation.set("billid", billDataEntry[i].getDataEntity().getParent().getPkValue());
			billSNRelation.set("entryid", entryIds[i]);
			billSNRelation.set("material", DynamicObjectUtils.getPkValue(doMaterial));
			billSNRelation.set("unit", DynamicObjectUtils.getPkValue(doUnit));

			// 序列号表数量值
			Integer qty = (Integer) billSNRelation.get("qty");
			DynamicObjectCollection docSNEntry = DynamicObjectUtils.getDynamicObjectCollection(billSNRelation, "entryentity");
			if (docSNEntry == null) {
				continue;
			}

			DynamicObject doSNEntry = (DynamicObject) docSNEntry.getDynamicObjectType().createInstance();
			// 回填数量
			billSNRelation.set("qty", qty + 1);

			doSNEntry.set("seq", docSNEntry.size() + 1);
			doSNEntry.set("snnumber", serialNo);
			docSNEntry.add(doSNEntry);

			lstBillSNRelation.add(billSNRelation);
		}
		// 保存序列号关联表
		if (lstBillSNRelation.size() > 0) {
			SaveServiceHelper.save(lstBillSNRelation.toArray(new DynamicObject[] {}));
		}
	}
}
