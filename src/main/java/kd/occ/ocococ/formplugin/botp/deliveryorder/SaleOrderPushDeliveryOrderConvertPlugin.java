/*
 * Fills in delivery orders produced from sale orders once the conversion has run. afterConvert
 * loads the ocdbd_channel records for all target bills' purchannel ids in one query. For each bill
 * it then runs DeliveryOrderBotpHelper.afterConvert, converts each entry's base quantity into the
 * auxiliary unit and copies paying and settling customers from the bill's channel. A final pass
 * copies the trade type from the sale order's bill-type parameter onto each bill whose first entry
 * came from a sale order.
 */
package kd.occ.ocococ.formplugin.botp.deliveryorder;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.business.helper.UnitConvertHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocococ.business.deliveryorder.DeliveryOrderBotpHelper;

public class SaleOrderPushDeliveryOrderConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = this.getTgtMainType().toString();
		if (entitySet == null) {
			return;
		}
		ExtendedDataEntity[] extendedDataEntities = entitySet.FindByEntityKey(tgtMainType);

		// 订货渠道缓存
		Set<Long> orderChannelIdSet = new HashSet<>(10);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject deliveryOrder = extendedDataEntity.getDataEntity();

			long orderChannelId = deliveryOrder.getLong(String.join("_", "purchannel", "id"));
			// Non-positive ids mean the bill has no channel; if none are collected, the array
			// stays null and the customer lookup is skipped.
			if (orderChannelId > 0) {
				orderChannelIdSet.add(orderChannelId);
			}
		}
		// 缓存订货渠道
		final DynamicObject[] orderChannelDynObjs;
		if (orderChannelIdSet.size() > 0) {
			QFilter qFilter = new QFilter("id", "in", orderChannelIdSet);
			String selectors = String.join(",", "id", "balancechannel", "paychannel");
			orderChannelDynObjs = BusinessDataServiceHelper.load("ocdbd_channel", selectors,
					qFilter.toArray());
		} else {
			orderChannelDynObjs = null;
		}

		// 处理单据

		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			if (bill != null) {
				DeliveryOrderBotpHelper.afterConvert(bill);

				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entrys) {
					//辅助计量单位与数量的转换
					BigDecimal baseQty = entry.getBigDecimal("baseqty");
					DynamicObject materialDynObj = entry.getDynamicObject("material");
					long auxUnitId = entry.getLong(String.join("_",
							"assistunit", "id"));
					// The conversion runs only when both a material and an auxiliary unit are set;
					// otherwise assistqty keeps the value the conversion gave it.
					if (materialDynObj != null && auxUnitId > 0) {
						long baseUnitId = entry
								.getLong(String.join("_",
										"baseunit", "id"));
						// Converts baseqty from the base unit to the auxiliary unit for the
						// material identified by its masterid.
						entry.set("assistqty", UnitConvertHelper.calculateDestQty(baseQty,
								materialDynObj.getLong("masterid"), baseUnitId, auxUnitId));
					}
					
					if (!CommonUtils.isNull(orderChannelDynObjs)) {
						// Each entry scans every loaded channel, and only the one matching the
						// bill's purchannel id sets payingcustomer and settlecustomer from its
						// paychannel and balancechannel customers. Either value is left unchanged
						// when the related channel is empty.
						for (DynamicObject orderChannelDynObj : orderChannelDynObjs) {
							if (orderChannelDynObj.getLong("id") == bill
									.getLong(String.join("_", "purchannel", "id"))) {
								DynamicObject payChannelDynObj = orderChannelDynObj.getDynamicObject("paychannel");
								if (payChannelDynObj != null) {
									entry.set("payingcustomer",
											payChannelDynObj.getDynamicObject("customer"));
								}

								DynamicObject balanceChannelDynObj = orderChannelDynObj
										.getDynamicObject("balancechannel");
								if (balanceChannelDynObj != null) {
									entry.set("settlecustomer",
											balanceChannelDynObj.getDynamicObject("customer"));
								}
							}
						}
					}
				}
			}
		}
		
		//通过源单，反查订单的交易类型
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
			// Only the first entry's source is read, so the bill takes the trade type of the sale
			// order behind that entry; a bill with no entries keeps its tradetype.
			if (entrys.size() > 0) {
				DynamicObject entry = entrys.get(0);
				
				long srcBilleId = entry.getLong("srcbilleid");
				String srcBillEntity = entry.getString("srcbillentity");
				if (StringUtils.equals(srcBillEntity, "ocbsoc_saleorder")) {
					// Each matching bill costs one loadSingle and one parameter lookup, while
					// other source entity types leave tradetype unchanged.
					DynamicObject saleOrder = BusinessDataServiceHelper.loadSingle(srcBilleId, srcBillEntity);
					DynamicObject billTypeParameter = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(
							"ocbsoc_saleorder", "ocbsoc_saleorder_btparam", saleOrder.getLong("billtypeid_id"));
					String tradetype = billTypeParameter.getString("tradetype");
					bill.set("tradetype",tradetype);
				}
			}
		}
	}
}
