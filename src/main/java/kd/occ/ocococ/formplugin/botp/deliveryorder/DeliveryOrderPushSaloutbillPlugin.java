/*
 * Finishes the conversion of delivery orders into consignment sales-out bills. The batch's default
 * settlement type is stamped on each bill, and the bills are handed to the inventory service's
 * post-conversion step. The returned values are copied back by position. Then serial numbers from
 * the source delivery order entries are linked to the new entries and saved.
 */
package kd.occ.ocococ.formplugin.botp.deliveryorder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.business.handle.ScmSNHandle;
import kd.occ.ocbase.formplugin.MdrBillConvertPlugin;

/**
 * <b> 送货单-->寄售销售出库单 </b>
 */

public class DeliveryOrderPushSaloutbillPlugin extends MdrBillConvertPlugin {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);

		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = this.getTgtMainType().toString();
		if (entitySet == null) {
			return;
		}
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		if (entitys == null) {
			return;
		}

		// The default settlement type is loaded once for the whole batch, with only its id field.
		// If none is marked default, settletype keeps its converted value.
		QFilter qfilter = new QFilter("isdefault", "=", Boolean.TRUE);
		DynamicObject settlementtype = BusinessDataServiceHelper.loadSingle("bd_settlementtype", "id",
				qfilter.toArray());

		int entityLength = entitys.length;
		List<DynamicObject> bills = new ArrayList<>(entityLength);
		for (ExtendedDataEntity entity : entitys) {
			DynamicObject bill = entity.getDataEntity();
			// 结算方式
			if (settlementtype != null) {
				bill.set("settletype", settlementtype);
			}
			bills.add(bill);
		}

		// 处理后处理
		List<DynamicObject> imBills = (List<DynamicObject>) DispatchServiceHelper
				.invokeBizService("scmc", "im", "InvBillBotpService", "imBillsAfterConvert", new Object[] {
						tgtMainType, bills
				});
		// As in the purchase inbound plugin, each result is paired with its input bill by index.
		// Its values are copied onto the original object, and the entity is then switched to the
		// returned object.
		for (int i = 0; i < entityLength; i++) {
			ExtendedDataEntity entity = entitys[i];
			DynamicObject bill = entity.getDataEntity();
			DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
			for (IDataEntityProperty dp : properties) {
				bill.set(dp, imBills.get(i).get(dp));
			}
			entity.setDataEntity(imBills.get(i));
		}

		handlerSn(entitys);
	}

	private void handlerSn(ExtendedDataEntity[] entitys) {
		// Bill and entry ids are read from the returned list, so relations can refer to them.
		List<DynamicObject> saleOutBills = ScmSNHandle.autoSetPrimaryKey(entitys);

		Set<Long> srcBillEntryIds = new HashSet<>();
		saleOutBills.forEach(r -> {
			r.getDynamicObjectCollection("billentry").forEach(c -> {
				srcBillEntryIds.add(c.getLong("srcbillentryid"));
			});
		});

		Map<Long, List<Object[]>> snDataMap = ScmSNHandle.queryDeliveryOrderSnData(srcBillEntryIds);

		List<DynamicObject> billSNRelations = new ArrayList<>();
		saleOutBills.forEach(saleOutBill -> {
			saleOutBill.getDynamicObjectCollection("billentry").forEach(saleOutEntry -> {
				List<Object[]> snDatas = snDataMap.get(saleOutEntry.getLong("srcbillentryid"));
				// Entries without serial rows for their source entry are skipped.
				if (!CollectionUtils.isEmpty(snDatas)) {
					billSNRelations
							.add(ScmSNHandle.buildSaleOutBillSn(saleOutBill.getLong("id"), saleOutEntry.getLong("id"), snDatas));
				}
			});
		});

		// Nothing is saved unless at least one relation exists. Bills are saved before the
		// relations that point at them.
		if (billSNRelations.size() > 0) {
			SaveServiceHelper.save(saleOutBills.toArray(new DynamicObject[saleOutBills.size()]));
			SaveServiceHelper.save(billSNRelations.toArray(new DynamicObject[billSNRelations.size()]));
		}
	}

}
