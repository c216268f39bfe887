/*
 * Controls the push from delivery order to delivery record. afterBuildQueryParemeter adds source
 * fields to the query. When the first selected order's bill type settles after delivery,
 * beforeBuildRowCondition limits the pushable entries to deliverystatus SALE_OUTBOUND.
 */
package kd.occ.ocococ.formplugin.botp.deliveryrecord;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.formplugin.MdrBillConvertPlugin;

/**
 * 发货通知单下推发货记录单的转换插件
 *
 */
public class DeliveryOrderPushDeliveryRecordConvertPlugin extends MdrBillConvertPlugin {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        // Adds these fields to the source query so the conversion can read them.
        e.addSrcField("deliverystatus");
        e.addSrcField("billtype");
        e.addSrcField("material");
        e.addSrcField(String.join(".","material", "id"));
    }

    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
    }
    
    @Override
	public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs args) {
		// The same condition is given three ways: a message, an expression string and a QFilter
		// added to the custom filters.
		if (this.isAfterDeliveredSettle(args)) {
			args.setCustFilterDesc("单据核算时点为【发货后核算】不允许下推非【已出库状态】的分录");
			args.setCustFilterExpression("deliverystatus" + " = " + DeliveryStatus.SALE_OUTBOUND);
			QFilter qFilter = new QFilter("deliverystatus", "=", DeliveryStatus.SALE_OUTBOUND);
			args.getCustQFilters().add(qFilter);
		}
	}

	private boolean isAfterDeliveredSettle(BeforeBuildRowConditionEventArgs args) {
		// Only the first selected row decides for the whole push, and an empty selection makes
		// get(0) throw.
		ListSelectedRow listSelectedRow = args.getSelectedRows().get(0);
		DynamicObject entity = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(),
				"ocococ_deliveryorder", "billtype");
		DynamicObject billTypeParameter = (DynamicObject) SystemParamServiceHelper
				.getBillTypeParameter("ocococ_deliveryorder", "ocococ_delorder_btparam",
						entity.getLong("billtype_id"));
		// A missing parameter or settletimepoint, or any value other than "1", returns false and
		// leaves the rows unfiltered.
		if (null != billTypeParameter && billTypeParameter.get("settletimepoint") != null) {
			String settletimepoint = billTypeParameter.get("settletimepoint").toString();
			if ("1".equals(settletimepoint)) {
				return true;
			}
		}
		return false;
	}
}
