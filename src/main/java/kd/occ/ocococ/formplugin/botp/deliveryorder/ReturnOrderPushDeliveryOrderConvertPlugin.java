/*
 * Fills in delivery orders produced from return orders once the conversion has run. afterConvert
 * first scans every target bill to gather purchannel ids and address ids. It then loads the
 * matching ocdbd_channel records in one query and the bd_admindivision records from cache, so the
 * per-bill pass reads from memory. In that pass each bill goes through
 * DeliveryOrderBotpHelper.afterConvert and gets a fixed signallstatus and a full address text.
 * Each of its entries gets a fixed closestatus and paying and settling customers taken from the
 * bill's channel.
 */
package kd.occ.ocococ.formplugin.botp.deliveryorder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.occ.ocbase.common.util.CommonUtils;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocococ.business.deliveryorder.DeliveryOrderBotpHelper;

public class ReturnOrderPushDeliveryOrderConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = this.getTgtMainType().toString();
		if (entitySet == null) {
			return;
		}
		// Only data entities of the target main type are handled, and both loops below walk this
		// same array.
		ExtendedDataEntity[] extendedDataEntities = entitySet.FindByEntityKey(tgtMainType);

		// 订货渠道缓存
		Set<Long> orderChannelIdSet = new HashSet<>(10);
		Set<Long> adminDivisionIdSet = new HashSet<>(10);
		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject deliveryOrder = extendedDataEntity.getDataEntity();

			// Ids of zero or less mean the bill has no channel, so they are not collected.
			long orderChannelId = deliveryOrder.getLong(String.join("_", "purchannel", "id"));
			if (orderChannelId > 0) {
				orderChannelIdSet.add(orderChannelId);
			}
			String address = deliveryOrder.getString("address");
			// address holds an admin division id as text; Long.parseLong throws
			// NumberFormatException if that text is not numeric.
			if (StringUtils.isNotEmpty(address)) {
				adminDivisionIdSet.add(Long.parseLong(address));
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
			// Left null when no bill has a channel, which the entry loop checks with
			// CommonUtils.isNull before scanning.
			orderChannelDynObjs = null;
		}

		// Starts as an empty map so the lookup below returns null rather than failing when no
		// address ids were collected.
		Map<Object, DynamicObject> adminDivisionMap = new HashMap<Object, DynamicObject>(0);
		if (!CollectionUtils.isEmpty(adminDivisionIdSet)) {
			adminDivisionMap = BusinessDataServiceHelper.loadFromCache(adminDivisionIdSet.toArray(),
					"bd_admindivision");
		}

		// 处理单据

		for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject bill = extendedDataEntity.getDataEntity();
			if (bill != null) {
				DeliveryOrderBotpHelper.afterConvert(bill);
				bill.set("signallstatus", "A");

				String addressId = bill.getString("address");
				if (StringUtils.isNotEmpty(addressId)) {
					DynamicObject adminDivision = adminDivisionMap.get(Long.parseLong(addressId));
					if (adminDivision != null) {
						String adminDivisionFullName = adminDivision.getString("fullname");
						// The division full name and the detail address are joined with no
						// separator between them.
						bill.set("alladdress",
								adminDivisionFullName + bill.getString("detailaddress"));
					}
				}

				DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
				for (DynamicObject entry : entrys) {

					entry.set("closestatus", "1");
					if (!CommonUtils.isNull(orderChannelDynObjs)) {
						// Each entry scans every loaded channel, and only the one whose id equals
						// the bill's purchannel id writes customers. Entries of a bill without a
						// channel keep the values the conversion gave them, as does a customer
						// whose paychannel or balancechannel is empty.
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
	}
}
