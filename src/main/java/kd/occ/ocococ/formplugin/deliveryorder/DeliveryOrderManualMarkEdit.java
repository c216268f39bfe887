/*
 * Handles manual delivery marking on a delivery order form. After the manualsend operation runs
 * with at least one detail row selected, it opens the ocococ_manualmark form modally. It passes a
 * mode flag ("a" when the detail entry has more than one row, "b" otherwise) plus either the
 * focused row index or a comma-joined list of selected row indexes. When that form closes,
 * closedCallBack reads the returned mode, quantity and logistics data, writes delivered
 * quantities, base quantities and status ids (looked up by code) back into the detail rows, then
 * appends one logistics row. toString and toIntegerArr encode and decode the row list that travels
 * between the two forms.
 */
package kd.occ.ocococ.formplugin.deliveryorder;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeliveryOrderManualMarkEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    private static final String TOOL_BAR = "tbmain";//工具栏

    /**
     * Operation key matched in afterDoOperation; it is a different key from the toolbar button key
     * "manualdelivery" seen in click.
     */
    private static final String MANUAL_DELIVERY = "manualsend";//手工标记发货

    /**
     * Serves as both the form id to open and the close-callback action id, which is how
     * closedCallBack recognises returns from that form.
     */
    private static final String KEY_MANUALREMARK_BILL = "ocococ_manualmark";// 手工标记界面

    private static final String ORDER_DETAIL_ENTRY = "entryentity";//分销发货明细

    private static final String DELIVERY_STATUS_SIGN = "ococic_deliverstatus";//发货状态标识

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what routes its item clicks into click().
        this.addClickListeners(TOOL_BAR);//添加工具栏事件
    }

    public void beforeF7Select(BeforeF7SelectEvent args) {

    }
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();

        String btnName = control.getKey();

        switch (btnName) {
            case "manualdelivery":
                break;
        }

    }
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        // A switch on a null String throws NullPointerException, so operations without a key leave
        // here first.
        if (key == null){
            return;
        }
        switch (key) {
            case MANUAL_DELIVERY://手工标记发货
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                // The selection is checked here, but toHandMarkPage rereads it only in multi-row
                // mode.
                int[] rowIndexs = entryGrid.getSelectRows();
                int size = rowIndexs.length;
                if (size < 1) {
                    this.getView().showTipNotification("请先选择订单明细。");
                    return;
                }
                toHandMarkPage(args);
                break;
        }

    }

    /**
     * 跳转手工标记界面
     */
    protected void toHandMarkPage(AfterDoOperationEventArgs args) {
        // Stays 0 in multi-row mode, where the rows travel in rowIndexString instead.
        int currentRowIndex = 0;
        int size;
        String hide = null;
        int[] rowIndexs = null;
        String rowIndexString = null;
        size = getModel().getEntryRowCount(ORDER_DETAIL_ENTRY);
        EntryGrid entryGrid = this.getView().getControl(ORDER_DETAIL_ENTRY);
        //判断返回的是单行还是多行
        if (size > 1) {
            // The mode depends on the entry's total row count, not on how many rows are selected.
            // An entry of 3 rows with only row 2 selected gives "a" and rowIndexString "2", while
            // a 1-row entry gives "b" and uses the focused row.
            hide = "a";
            rowIndexs = entryGrid.getSelectRows();
            rowIndexString = this.toString(rowIndexs);
        } else {
            hide = "b";
            //获取当前选中分录
            currentRowIndex = this.getModel().getEntryCurrentRowIndex(ORDER_DETAIL_ENTRY);
        }
        //发货数量是否大于要发货数量，大于不能执行
        if (hide.equals("b")) {
            // Only single-row mode checks this. For example, qty 10 with deliveredqty 10 shows the
            // message and opens no form; both fields must hold values for compareTo.
            BigDecimal qty = (BigDecimal) this.getView().getModel().getValue("qty",currentRowIndex);
            BigDecimal deliveredqty = (BigDecimal) this.getView().getModel().getValue("deliveredqty",currentRowIndex);
            if (qty.compareTo(deliveredqty)<=0){
                this.getView().showMessage(ResManager.loadKDString("所选行已全部发货，请检查",
                        "DeliveryOrderManualMarkEdit",
                        "drp-ocococ-formplugin",
                        new Object[0]));
                return;
            }
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam("hide", hide);
        parameter.setCustomParam("type", "form");
        // closedCallBack reads hide, rowindex and rowIndexString back from the returned map, so
        // these keys have to come back unchanged.
        parameter.setCustomParam("rowindex", currentRowIndex);
        parameter.setCustomParam("rowIndexString", rowIndexString);
        parameter.setFormId(KEY_MANUALREMARK_BILL);
        parameter.setCloseCallBack(new CloseCallBack(this, KEY_MANUALREMARK_BILL));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(parameter);
    }
    /**
     * 数组转成String
     */
    public String toString(int[] arr) {
        // Joins without spaces, e.g. [2,5,7] becomes "2,5,7"; an empty array gives an empty
        // string.
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            str.append(arr[i]);
            if (i < arr.length - 1) {
                str.append(',');
            }
        }
        return str.toString().trim();
    }

    public int[] toIntegerArr(String str) {
        // Reverses toString: "2,5,7" gives [2,5,7]. A blank piece leaves 0 in its slot ("2,,5"
        // gives [2,0,5]), and a non-numeric piece throws NumberFormatException.
        String[] strarray = str.split(",");
        int[] iArray = new int[strarray.length];
        for (int i = 0; i < strarray.length; i++) {
            if(!strarray[i].trim().isEmpty()) {
                iArray[i] = Integer.parseInt(strarray[i].trim());
            }
        }
        return iArray;
    }
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        //是否单行
        boolean whetherOneLine = true;
        BigDecimal quantity = BigDecimal.ZERO;
        BigDecimal deliveredqty = BigDecimal.ZERO;
        BigDecimal baseqty = BigDecimal.ZERO;
        String rowIndexString = null;
        // A null return means the form closed without data, so nothing is changed and no logistics
        // row is added.
        if (null == args.getReturnData()) {
            return;
        }
        //手工标记界面回调
        if (!StringUtils.equals(KEY_MANUALREMARK_BILL, args.getActionId())) {
            return;
        }
        HashMap<String, Object> returnData = (HashMap<String, Object>) args.getReturnData();
        if (returnData == null){
            return;
        }
        String hide = (String) returnData.get("hide");
        // Only "a" selects multi-row handling; any other value is treated as single row.
        if (hide.equals("a")) {
            whetherOneLine = false;
        }
        //单行
        if (whetherOneLine) {
            // A missing quantity stays zero, so deliveredqty is rewritten unchanged and the status
            // changes only if the row is already complete.
            if (returnData.get("quantity") != null) {
                quantity = (BigDecimal) returnData.get("quantity");
            }
            int rowindex = (int) returnData.get("rowindex");
            DynamicObjectCollection orderDetailRowObj = this.getModel().getEntryEntity(
                    ORDER_DETAIL_ENTRY);
            //获取订单明细的数据
            if (orderDetailRowObj.get(rowindex) != null) {
                deliveredqty = orderDetailRowObj.get(rowindex).getBigDecimal("deliveredqty");
                baseqty = orderDetailRowObj.get(rowindex).getBigDecimal("baseqty");
            }
            Object qty  =  this.getView().getModel().getValue("qty",rowindex);
            // Rejects over-delivery. Delivered 6 plus quantity 5 against qty 10 shows the message
            // and returns before anything is written, including the logistics row.
            if (deliveredqty.add(quantity).compareTo((BigDecimal)qty)>0 ){
                this.getView().showMessage(ResManager.loadKDString("发货数量超过要发货数量，请检查",
                        "DeliveryOrderManualMarkEdit",
                        "drp-ocococ-formplugin",
                        new Object[0]));
                return;

            }
            //赋值数量
            this.getView().getModel().setValue("deliveredqty",deliveredqty.add(quantity),rowindex);
            //如果数量大于0，赋值基本单位数量
            if (quantity.compareTo(BigDecimal.ZERO)>0){
                // Base quantity is prorated by the delivered share at scale 4, half-up. Delivered
                // 6 plus 2 = 8 of qty 10 with baseqty 20 gives 8×20/10 = 16.0000, and the status
                // is set by code F008.
                BigDecimal changedbaseQty = (deliveredqty.add(quantity)).multiply(baseqty).divide((BigDecimal) qty, 4, BigDecimal.ROUND_HALF_UP);
                this.getView().getModel().setValue("deliveredbaseqty",changedbaseQty,rowindex);
                //发货状态-部分发货
                this.getView().getModel().setValue("deliverystatus",getDeliverySentStatus("F008"),rowindex);
            }
            //全部发货时，赋值基本单位数量
            if (deliveredqty.add(quantity).compareTo((BigDecimal)qty)==0){
                this.getView().getModel().setValue("deliveredbaseqty",baseqty,rowindex);
                //发货状态-已发货
                this.getView().getModel().setValue("deliverystatus",getDeliverySentStatus(null),rowindex);
            }
        } else {
            // Every listed row is marked fully delivered with its own qty and baseqty, whatever
            // quantity was returned, and both delivered fields are then locked.
            rowIndexString = (String) returnData.get("rowIndexString");
            int[] arr = toIntegerArr(rowIndexString);
            for (int eachrownum : arr) {
                //数量赋值
                Object qty  =  this.getView().getModel().getValue("qty",eachrownum);
                this.getView().getModel().setValue("deliveredqty",qty,eachrownum);
                //可发货基本单位数量赋值
                Object oribaseqty  =  this.getView().getModel().getValue("baseqty",eachrownum);
                this.getView().getModel().setValue("deliveredbaseqty",oribaseqty,eachrownum);
                //发货状态-已发货
                this.getView().getModel().setValue("deliverystatus",getDeliverySentStatus(null),eachrownum);
                //字段锁定（不可改）
                this.getView().setEnable(Boolean.FALSE, eachrownum, new String[]{"deliveredqty"});
                this.getView().setEnable(Boolean.FALSE, eachrownum, new String[]{"deliveredbaseqty"});
            }
        }
        //物流信息
        String trackingno = (String) returnData.get("trackingno");
        String logisticcompany = (String) returnData.get("logisticcompany");
        //新增物流明细行
        this.getView().getModel().createNewEntryRow("logisticsinfo");
        // Takes the last index as the new row, which relies on createNewEntryRow appending at the
        // end.
        int newRowIndex = this.getView().getModel().getEntryRowCount("logisticsinfo") - 1;
        this.getView().getModel().setValue("logisticscompany",logisticcompany,newRowIndex);
        this.getView().getModel().setValue("logisticsbill",trackingno,newRowIndex);
        this.getView().getModel().setValue("arrivaldate",new Date(),newRowIndex);
    }

    /**
     * 按编码获取发货状态ID，编码为空时取已发货状态
     */
    private Long getDeliverySentStatus(String number) {

        // A null code maps to F003; closedCallBack passes null for the fully delivered case.
        String filternumber = null;
        if (number == null){
            filternumber ="F003";
        }else {
            filternumber = number;
        }
        // Returns 0L when no status has the code; if several match, the first loaded one is used.
        Long id = 0L;
        QFilter numberFilter = new QFilter("number", "=",filternumber);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(DELIVERY_STATUS_SIGN, "id", numberFilter.toArray());
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            id = dynamicObjects[0].getLong("id");
        }
        return id;
    }


}
