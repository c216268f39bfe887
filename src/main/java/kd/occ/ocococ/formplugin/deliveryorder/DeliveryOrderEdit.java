/*
 * Edit-form plugin for the delivery order bill. On new data it copies the business type from the
 * bill type's parameters. On save or submit it rebuilds the full address, and it marks the whole
 * bill as outbound when the distribution mode's number is "1". After binding, the bill type is
 * locked, and distribution mode becomes mandatory unless its key is one of three listed values. A
 * separate routine pushes the bill to a sales outbound bill when the bill type's settle timing is
 * "2", then opens the result.
 */
package kd.occ.ocococ.formplugin.deliveryorder;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.occ.ocbase.common.enums.delivery.DeliveryStatus;
import kd.occ.ocbase.common.util.BillTypeParameterHelper;
import kd.occ.ocbase.common.util.StringUtils;

public class DeliveryOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener  {

    // 结算时机编码
    private static final String SETTLE_TIME_POINT = "settletimepoint";

    // 结算时机-立即结算编码
    private static final String SETTLE_TIME_POINT_IMMEDIATELY = "2";

    // 配送方式-立即配送编码
    private static final String SHIPPING_MODE_IMMEDIATELY = "1";

    /**
     * Operation keys matched in beforeDoOperation; save and submit run the same preparation steps.
     */
    private static final String OP_SAVE = "save";
    private static final String OP_SUBMIT = "submit";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Bill type drives the parameter lookup below; without it the user gets a tip and
        // businesstype is left unset.
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
        if (null == billType) {
            this.getView().showTipNotification("请先选择单据类型。");
            return;
        }

        // 获取单据类型业务参数
        DynamicObject billTypeParam = BillTypeParameterHelper.getBillTypeParameter("ocococ_deliveryorder",
            billType.getLong("id"));
        // With no parameter record for this bill type, businesstype keeps whatever value the new
        // bill already had.
        if (billTypeParam != null) {
            this.getModel().setValue("businesstype", billTypeParam.get("businesstype"));
        }



    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case DeliveryOrderEdit.OP_SAVE:
            // Both steps write into the model before the operation executes, so alladdress and the
            // outbound statuses are part of the data that gets saved or submitted.
            case DeliveryOrderEdit.OP_SUBMIT:
                // 详细地址拼接
                mergeAddress();
                // 当【配送方式】=【立即配送】时，单据及子单据行直接转为“已出库”
                autoShippingWhenShipModeIsImmediately();
                break;
            default:
                break;
        }
    }

    /**
     * 功能说明:绑定数据后事件
     *
     * @param e 事件参数
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // Bill type is read-only once data is bound, in every bill state.
        this.getView().setEnable(false, new String[] {"billtype"});
        DynamicObject distributionMode = this.getView().getModel().getDataEntity(true).getDynamicObject("distributionmode");
        // With no distribution mode chosen, the must-input flag is not changed here.
        if(distributionMode != null){
            Object pkValue = distributionMode.getPkValue();
            // 除以下配送方式外，配送方式均为必录
            boolean isCheckDistributionMode = ObjectUtils.nullSafeEquals(pkValue, 926601071999218688L)
                    || ObjectUtils.nullSafeEquals(pkValue, 1188335265681326080L)
                    || ObjectUtils.nullSafeEquals(pkValue, 926601157210585088L);
            // Any key other than the three above makes the field mandatory; e.g. a mode whose key
            // is none of them forces input.
            if(!isCheckDistributionMode){
                BasedataEdit distributionModeBaseEdit = (BasedataEdit)this.getControl("distributionmode");
                distributionModeBaseEdit.setMustInput(true);
            }
        }
    }

    /**
     * 功能说明：当【配送方式】=【立即配送】时，
     * 单据及子单据行状态转为“已出库”，并回写已发货数量
     */
    private void autoShippingWhenShipModeIsImmediately() {
        // When no mode is set, isImmediatelyShipping shows a tip and returns false, so the save
        // goes on without any status change.
        if (isImmediatelyShipping()) {
            // 单据状态变更
            this.getModel().setValue("deliveryallstatus", DeliveryStatus.SALE_OUTBOUND);
            this.getModel().setValue("signallstatus", "A");
            DynamicObjectCollection itemEntries = this.getModel().getEntryEntity("entryentity");

            // Every entry row gets the same status pair as the header, so header and rows stay
            // consistent.
            for (DynamicObject itemEntry : itemEntries) {
                // 子单据行状态变更
                itemEntry.set("deliverystatus", DeliveryStatus.SALE_OUTBOUND);
                itemEntry.set("signstatus", "A");

                // Delivered quantities are copied from the ordered ones in base, main and assist
                // units, so each row counts as fully shipped; e.g. qty 5 gives deliveredqty 5.
                itemEntry.set("deliveredbaseqty", itemEntry.getBigDecimal("baseqty"));
                itemEntry.set("deliveredqty", itemEntry.getBigDecimal("qty"));
                itemEntry.set("deliveredassistqty", itemEntry.getBigDecimal("assistqty"));

            }

        }
    }

    /**
     * 当【配送方式】等于【立即配送】时返回true
     * 
     * @return 当【配送方式】等于【立即配送】时返回true， 否则返回false
     */
    private boolean isImmediatelyShipping() {
        // The value is treated as empty-or-DynamicObject; a non-empty value is cast and its number
        // read.
        Object shippingMode = this.getModel().getValue("distributionmode");
        if (StringUtils.isEmpty(shippingMode)) {
            this.getView().showTipNotification("请先选择【配送模式】。");
            return false;
        }
        // The distribution mode's number is compared with the code "1".
        return DeliveryOrderEdit.SHIPPING_MODE_IMMEDIATELY.equals(((DynamicObject) shippingMode).getString("number"));
    }

    /**
     * 功能说明: 结算时机等于立即结算，生成销售出库单
     */
    private void autoGenerateSaleOutOrder() {
        if (isImmediatelySettle()) {
            // The current bill's id is the single source row for the conversion to im_saloutbill.
            Object pkValue = this.getModel().getValue("id");
            List<ListSelectedRow> sourceBill = new ArrayList<>(1);
            sourceBill.add(new ListSelectedRow(pkValue, Boolean.TRUE));

            PushArgs pushArgs = new PushArgs("ocococ_deliveryorder", "im_saloutbill", sourceBill);
            ConvertOperationResult convertResults = ConvertServiceHelper.pushAndSave(pushArgs);

            // On success the first target bill id returned is opened in a new main tab.
            if (convertResults.isSuccess()) {
                Set<Object> targetBillIds = convertResults.getTargetBillIds();
                Object billid = targetBillIds.iterator().next();
                BillShowParameter bsp = new BillShowParameter();
                bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                bsp.setFormId("im_saloutbill");
                bsp.setPkId(billid);
                this.getView().showForm(bsp);
            } else {
                // Failure messages from every source bill report are concatenated without a
                // separator and shown at once.
                StringBuilder errorMsg = new StringBuilder();
                for (SourceBillReport billReport : convertResults.getBillReports()) {
                    errorMsg.append(billReport.getFailMessage());
                }
                this.getView().showMessage(errorMsg.toString());
            }
        }
    }

    /**
     * 功能说明：当单据类型中设置的【结算时机】等于【立即结算】时，返回true，否则返回false
     *
     * @return 当单据类型中设置的【结算时机】等于【立即结算】时，返回true，否则返回false
     */
    private boolean isImmediatelySettle() {
        DynamicObject billType = (DynamicObject) this.getModel().getValue("billtype");
        if (null != billType) {
            DynamicObject billTypeParam =
                BillTypeParameterHelper.getBillTypeParameter("ocococ_deliveryorder", billType.getLong("id"));
            if (null != billTypeParam) {
                // The parameter's settle-timing value is turned into a string and compared with
                // "2".
                return DeliveryOrderEdit.SETTLE_TIME_POINT_IMMEDIATELY
                    .equals(billTypeParam.get(DeliveryOrderEdit.SETTLE_TIME_POINT).toString());
            }
        }
        // No bill type or no parameter record counts as not immediate.
        return false;
    }
    /**
     * 功能说明:基础资料F7选择前事件
     *
     * @param event 事件参数
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent event) {
    }

    /**
     * alladdress is the region's full name followed by the detail address; e.g. full name "A_B"
     * and detail "No.1" give "ABNo.1".
     */
    private void mergeAddress(){
        Object address = this.getModel().getValue("address");
        String addressFullName = getAdminDivisionName(address);
        Object detailAddress = this.getModel().getValue("detailaddress");
        this.getModel().setValue("alladdress", addressFullName + detailAddress);
    }

    /**
     * The id is parsed as a long from its string form; an empty id, a missing region record or a
     * blank full name all yield "".
     */
    private static String getAdminDivisionName(Object adminId) {
        if (StringUtils.isEmpty(adminId)) {
            return "";
        }

        DynamicObject adminDivision = QueryServiceHelper.queryOne("bd_admindivision",
                "fullname",
                new QFilter("id", "=", Long.parseLong(adminId.toString())).toArray()
        );

        if (adminDivision == null) {
            return "";
        } else {
            String fullName = adminDivision.getString("fullname");
            if (StringUtils.isEmpty(fullName)) {
                return "";
            } else {
                // Every underscore in the stored full name is removed; e.g. "X_Y_Z" becomes "XYZ".
                return fullName.replaceAll("_", "");
            }
        }
    }
}
