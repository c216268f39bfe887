/*
 * Finishes the conversion of delivery orders into consignment purchase inbound bills. The
 * converted bills go to the inventory service's post-conversion step, and its results are copied
 * back. Each bill's stock org, business org and supplier are then filled from the organisations of
 * its source delivery order, and each entry gets its owner, settlement org, requesting org and
 * keeper. All org lookups go through getTargetOrgIdFromCache, which uses one map per lookup kind
 * shared by the whole batch. Last, serial numbers recorded on the source entries are linked to the
 * new entries and saved.
 */
package kd.occ.ocococ.formplugin.botp.deliveryorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.OrgUtil;
import kd.occ.ocbase.formplugin.MdrBillConvertPlugin;

/**
 * <b> 送货单-->寄售采购入库单 </b>
 */

public class DeliveryOrderPushPurinbillPlugin extends MdrBillConvertPlugin {
	private static final String PURIN_srcbillid = "srcbillid";//原单Id
	private static final String PURIN_BILLENTRY = "billentry";
	private static final String PURIN_PROPERTIES_ORG = "org";
	private static final String PURIN_PROPERTIES_BIZORG = "bizorg";
	private static final String PURIN_PROPERTIES_SUPPLIER = "supplier";
	private static final String PURIN_ENTRY_OWNER = "owner";
	private static final String PURIN_ENTRY_ENTRYSETTLEORG = "entrysettleorg";
	private static final String PURIN_ENTRY_ENTRYREQORG = "entryreqorg";
	private static final String PURIN_ENTRY_KEEPER = "keeper";

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
		String tgtMainType = this.getTgtMainType().toString();
		if (entitySet == null) {
			return;
		}
		ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(tgtMainType);
		// The bill count. It is the loop bound for both passes and the starting capacity of the
		// lists and maps.
		int defaultBatchSize = entitys.length;
		ArrayList<Long> deliveryOrderIds = new ArrayList<>(defaultBatchSize);
		List<DynamicObject> bills = new ArrayList<>(defaultBatchSize);
		for (int i = 0; i < defaultBatchSize; i++) {
			ExtendedDataEntity entity = entitys[i];
			DynamicObject bill = entity.getDataEntity();
			bills.add(entity.getDataEntity());
			for (DynamicObject entry : bill.getDynamicObjectCollection(PURIN_BILLENTRY)) {
				// One id is added per entry, so a bill with three entries adds its order id three
				// times. The list keeps entry order so that reloadDeliveryOrder's array lines up
				// with it.
				deliveryOrderIds.add(entry.getLong(PURIN_srcbillid));
			}
		}

		// Results are paired with bills by position below, so the service is expected to return
		// one bill per input in the same order.
		List<DynamicObject> imBills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scmc", "im",
				"InvBillBotpService", "imBillsAfterConvert", new Object[] { tgtMainType, bills });
		for (int i = 0; i < defaultBatchSize; i++) {
			ExtendedDataEntity entity = entitys[i];
			DynamicObject bill = entity.getDataEntity();
			DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
			for (IDataEntityProperty dp : properties) {
				// Each property value from the service result is copied onto the original object,
				// and then the entity is pointed at the returned object, so both objects hold the
				// processed values.
				bill.set(dp, imBills.get(i).get(dp));
			}
			entity.setDataEntity(imBills.get(i));
		}
		DynamicObject[] deliveryOrders = this.reloadDeliveryOrder(deliveryOrderIds);

		// Each map is keyed by a source org id and serves one lookup kind. p2p serves
		// getPurchaseOrgFromOrg and p2i serves getPurchaseOrgToInventoryOrg. s2a, s2s, s2i and s2p
		// serve the account, supplier, inventory and purchase lookups. Separate maps are needed
		// because one source id maps to a different target in each lookup.
		Map<Long, Long> p2pCache = new HashMap<>(defaultBatchSize);
		Map<Long, Long> p2iCache = new HashMap<>(defaultBatchSize);
		Map<Long, Long> s2aCache = new HashMap<>(defaultBatchSize);
		Map<Long, Long> s2sCache = new HashMap<>(defaultBatchSize);
		Map<Long, Long> s2iCache = new HashMap<>(defaultBatchSize);
		Map<Long, Long> s2pCache = new HashMap<>(defaultBatchSize);
		for (int i = 0; i < defaultBatchSize; i++) {
			DynamicObject purInBill = entitys[i].getDataEntity();
			// deliveryOrders is indexed per entry while i counts bills, so the bill's order is found by
			// its first entry's source id.
			DynamicObject deliveryOrder = deliveryOrders[deliveryOrderIds.indexOf(purInBill.getDynamicObjectCollection(PURIN_BILLENTRY).get(0).getLong(PURIN_srcbillid))];
			setStockOrgOfPurInBill(purInBill, deliveryOrder, s2iCache);// 设置库存组织
			// This runs before setEntryOrgsOfPurInBill because the entry requesting org and keeper
			// are derived from the bizorg set here.
			setPurOrgOfPurInBill(purInBill, deliveryOrder, s2pCache);
			setSupplierOfPurInBill(purInBill, deliveryOrder, s2sCache);// 设置供应商
			setEntryOrgsOfPurInBill(purInBill, deliveryOrder, p2pCache, p2iCache, s2aCache);
		}

		handlerSn(entitys);
	}

	private void handlerSn(ExtendedDataEntity[] entitys) {
		// Later steps read the bill id and entry ids from the list this returns, so it must run
		// before the relations are built.
		List<DynamicObject> purInBills = ScmSNHandle.autoSetPrimaryKey(entitys);

		Set<Long> srcBillEntryIds = new HashSet<>();
		purInBills.forEach(r -> {
			r.getDynamicObjectCollection(PURIN_BILLENTRY).forEach(c -> {
				srcBillEntryIds.add(c.getLong("srcbillentryid"));
			});
		});

		// Serial data is keyed by source entry id, which lets each target entry find its rows
		// through its srcbillentryid.
		Map<Long, List<Object[]>> snDataMap = ScmSNHandle.queryDeliveryOrderSnData(srcBillEntryIds);

		List<DynamicObject> billSNRelations = new ArrayList<>();
		purInBills.forEach(purInBill -> {
			purInBill.getDynamicObjectCollection(PURIN_BILLENTRY).forEach(purInEntry -> {
				List<Object[]> snDatas = snDataMap.get(purInEntry.getLong("srcbillentryid"));
				// Entries whose source has no serial rows get no relation.
				if (!CollectionUtils.isEmpty(snDatas)) {
					billSNRelations
							.add(ScmSNHandle.buildPurInBillSn(purInBill.getLong("id"), purInEntry.getLong("id"), snDatas));
				}
			});
		});

		// Bills and relations are saved only when at least one relation was built. The bills are
		// saved first, and the relations refer to their bill and entry ids.
		if (billSNRelations.size() > 0) {
			SaveServiceHelper.save(purInBills.toArray(new DynamicObject[purInBills.size()]));
			SaveServiceHelper.save(billSNRelations.toArray(new DynamicObject[billSNRelations.size()]));
		}
	}

	/**
	 * The sale org is taken from the delivery order's consignee channel. If the reference does not
	 * carry it, the channel is loaded from cache. The result is 0 when there is no channel or no
	 * sale org, and callers treat 0 as "leave the field unchanged".
	 */
	private long getConsigneeChannelSaleOrg(DynamicObject deliveryOrder) {
		DynamicObject consigneeChannel = deliveryOrder.getDynamicObject("consigneechannel");
		if (consigneeChannel != null) {
			DynamicObject saleOrg = consigneeChannel.getDynamicObject("saleorg");
			if (saleOrg == null) {
				saleOrg = BusinessDataServiceHelper.loadSingleFromCache(consigneeChannel.getPkValue(), "ocdbd_channel")
						.getDynamicObject("saleorg");
			}
			if (saleOrg != null) {
				return saleOrg.getLong("id");
			}
		}
		return 0L;
	}

	private void setPurOrgOfPurInBill(DynamicObject purInBill, DynamicObject deliveryOrder,
                                      Map<Long, Long> s2pCache) {

		// The consignee channel's sale org is mapped to a purchase org, which becomes bizorg. If
		// the lookup fails, the converted value stays.
		long saleOrgId = this.getConsigneeChannelSaleOrg(deliveryOrder);
		if (saleOrgId > 0) {
			Long purOrgId = this.getTargetOrgIdFromCache(saleOrgId, s2pCache, "getPurchaseOrg2Org");
			if (purOrgId != null && purOrgId > 0) {
				DynamicObjectUtils.setDynamicObjectLPkValue(purInBill, PURIN_PROPERTIES_BIZORG, purOrgId);
			}
		}
	}

	private void setStockOrgOfPurInBill(DynamicObject purInBill, DynamicObject deliveryOrder,
                                        Map<Long, Long> s2iCache) {

		// The same sale org is mapped to an inventory org and written into the header org.
		long saleOrgId = this.getConsigneeChannelSaleOrg(deliveryOrder);
		if (saleOrgId > 0) {
			Long stockOrgId = this.getTargetOrgIdFromCache(saleOrgId, s2iCache, "getInventoryOrg2Org");
			if (stockOrgId != null && stockOrgId > 0) {
				DynamicObjectUtils.setDynamicObjectLPkValue(purInBill, PURIN_PROPERTIES_ORG, stockOrgId);
			}
		}
	}

	private void setSupplierOfPurInBill(DynamicObject purInBill, DynamicObject deliveryOrder,
                                        Map<Long, Long> s2sCache) {

		// Unlike the other header fields, the supplier comes from the delivery order's own org,
		// not the consignee channel. That org is matched to an enabled supplier whose internal
		// company it is.
		long saleOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(deliveryOrder, "org");
		if (saleOrgId > 0) {
			Long supplierId = this.getTargetOrgIdFromCache(saleOrgId, s2sCache, "getSupplier2SaleOrg");
			if (supplierId != null && supplierId > 0) {
				DynamicObjectUtils.setDynamicObjectLPkValue(purInBill, PURIN_PROPERTIES_SUPPLIER, supplierId);
			}
		}
	}

	private void setEntryOrgsOfPurInBill(DynamicObject purInBill, DynamicObject deliveryOrder,
                                         Map<Long, Long> p2pCache, Map<Long, Long> p2iCache, Map<Long, Long> s2aCache) {

		// Each entry is filled with the same delivery order, so all entries of a bill get
		// identical orgs.
		DynamicObjectCollection purInEntries = purInBill.getDynamicObjectCollection(PURIN_BILLENTRY);
		for (DynamicObject purInEntry : purInEntries) {
			this.setPurInEntryOwnerSettleOrg(deliveryOrder, purInEntry, s2aCache);// 货主&货主结算组织
			this.setPurInEntryReqOrg(purInBill, purInEntry, p2pCache);// 申请组织
			this.setPurInEntryKeeper(purInBill, purInEntry, p2iCache);// 保管方
		}

	}

	private void setPurInEntryKeeper(DynamicObject purInBill, DynamicObject purInEntry,
                                     Map<Long, Long> p2iCache) {
		// Reads the bizorg that setPurOrgOfPurInBill set, or the converted value if that lookup
		// found nothing.
		long purchaseOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(purInBill, PURIN_PROPERTIES_BIZORG);
		if (purchaseOrgId > 0) {
			Long inventoryOrgId = this.getTargetOrgIdFromCache(purchaseOrgId, p2iCache,
					"getPurchaseOrgToInventoryOrg");
			if (inventoryOrgId != null && inventoryOrgId > 0) {
				DynamicObjectUtils.setDynamicObjectLPkValue(purInEntry, PURIN_ENTRY_KEEPER, inventoryOrgId);
			}
		}
	}

	private void setPurInEntryReqOrg(DynamicObject purInBill, DynamicObject purInEntry,
                                     Map<Long, Long> p2pCache) {
		long purchaseOrgId = DynamicObjectUtils.getDynamicObjectLPkValue(purInBill, "bizorg");// 业务组织
		if (purchaseOrgId > 0) {
			Long orgId = this.getTargetOrgIdFromCache(purchaseOrgId, p2pCache, "getPurchaseOrgFromOrg");
			if (orgId != null && orgId > 0) {
				DynamicObjectUtils.setDynamicObjectLPkValue(purInEntry, PURIN_ENTRY_ENTRYREQORG, orgId);
			}
		}
	}

	private void setPurInEntryOwnerSettleOrg(DynamicObject deliveryOrder, DynamicObject purInEntry,
                                             Map<Long, Long> s2aCache) {
		// Owner and settlement org both get the account org mapped from the consignee channel's
		// sale org.
		long saleOrgId = this.getConsigneeChannelSaleOrg(deliveryOrder);
		if (saleOrgId > 0) {
			Long accountOrgId = this.getTargetOrgIdFromCache(saleOrgId, s2aCache, "getAccountOrg2Org");
			if (accountOrgId != null && accountOrgId > 0) {
				DynamicObjectUtils.setDynamicObjectLPkValue(purInEntry, PURIN_ENTRY_OWNER, accountOrgId);
				DynamicObjectUtils.setDynamicObjectLPkValue(purInEntry, PURIN_ENTRY_ENTRYSETTLEORG, accountOrgId);
			}
		}
	}

	private DynamicObject[] reloadDeliveryOrder(ArrayList<Long> deliveryOrderIds) {
		// The array has one slot per entry id, duplicates included, but each distinct id is loaded
		// once. For ids [5, 5, 9], slots 0 and 1 hold order 5 and slot 2 holds order 9. An id that
		// is not found leaves a null slot.
		DynamicObject[] deliveryOrders = new DynamicObject[deliveryOrderIds.size()];
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(
				deliveryOrderIds.stream().collect(Collectors.toSet()).toArray(), "ocococ_deliveryorder");
		for (int i = 0; i < deliveryOrderIds.size(); ++i) {
			deliveryOrders[i] = map.get(deliveryOrderIds.get(i));
		}
		return deliveryOrders;
	}

	/**
	 * Resolves sourceOrgId through the lookup named by orgFunction. Only positive results are
	 * cached, so a lookup that finds nothing is retried for every later bill. Null or non-positive
	 * input returns null; an unknown name returns null.
	 */
	private Long getTargetOrgIdFromCache(Long sourceOrgId, Map<Long, Long> cache, String orgFunction) {

		Long targetOrgId = null;
		if (sourceOrgId != null && sourceOrgId > 0) {
			// On a cache hit the switch is skipped and the cached value is returned at the end.
			targetOrgId = cache.get(sourceOrgId);
			if (targetOrgId == null) {
				switch (orgFunction) {
				case "getInventoryOrg2Org":
					targetOrgId = OrgUtil.getInventoryOrg2Org(sourceOrgId);
					break;
				case "getPurchaseOrg2Org":
					targetOrgId = OrgUtil.getPurchaseOrg2Org(sourceOrgId);
					break;
				case "getAccountOrg2Org":
					targetOrgId = OrgUtil.getAccountOrg2Org(sourceOrgId);
					break;
				case "getPurchaseOrgFromOrg":
					targetOrgId = OrgUtil.getPurchaseOrgFromOrg(sourceOrgId);
					break;
				case "getPurchaseOrgToInventoryOrg":
					targetOrgId = OrgUtil.getPurchaseOrgToInventoryOrg(sourceOrgId);
					break;
				case "getSupplier2SaleOrg":
					targetOrgId = this.getSupplier2SaleOrg(sourceOrgId);
					break;
				}

				if (targetOrgId != null && targetOrgId > 0) {
					cache.put(sourceOrgId, targetOrgId);
					return targetOrgId;
				}
			}
		}

		return targetOrgId;
	}

	private Long getSupplier2SaleOrg(Long saleOrgId) {
		// Starts from the shared enabled-data filter and narrows it to the supplier whose
		// internal_company is the given sale org. The result is null when none matches.
		QFilter qFilter = F7Utils.getEnableFilter();
		qFilter.and("internal_company", "=", saleOrgId);
		DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache("bd_supplier", qFilter.toArray());
		if (supplier != null) {
			return supplier.getLong("id");
		}
		return null;
	}
}
