/*
 * Vets retail bills (ocococ_retailbill) before they are pushed into delivery orders. It loads the
 * selected bills, asks DeliveryOrderPushHelper.checkRetailOrderAllowPush about each one and joins
 * every returned message, then throws one KDBizException so that no row converts if any bill
 * fails.
 */
package kd.occ.ocococ.formplugin.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.occ.ocococ.business.push.DeliveryOrderPushHelper;

public class RetailOrderPushDeliveryOrderPlugin extends AbstractConvertPlugIn {

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs args) {
        List<ListSelectedRow> listSelectedRows = args.getSelectedRows();

        if(CollectionUtils.isEmpty(listSelectedRows)) {
            return;
        }

        List<Object> primaryIds = new ArrayList<>(listSelectedRows.size());
        for (ListSelectedRow listSelectedRow : listSelectedRows) {
            Object primaryId = listSelectedRow.getPrimaryKeyValue();
            primaryIds.add(primaryId);
        }

        StringBuilder sb = new StringBuilder();
        // Full bills are loaded in one call because the helper inspects their fields, not just the
        // selected row keys.
        DynamicObject[] retails = BusinessDataServiceHelper.load(primaryIds.toArray(), MetadataServiceHelper.getDataEntityType("ocococ_retailbill"));
        for (DynamicObject retail : retails) {

            String custFilterDesc = DeliveryOrderPushHelper.checkRetailOrderAllowPush(retail);
            if(!StringUtils.isEmpty(custFilterDesc)) {
                sb.append(custFilterDesc);
            }
        }

        // Any collected message aborts the conversion for all selected rows, including bills that
        // passed the check.
        if (!StringUtils.isEmpty(sb)) {
            throw new KDBizException(sb.toString());
        }
    }

}
