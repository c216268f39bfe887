/*
 * Lets the user pick serial numbers for one goods line in a modal form and sends the chosen
 * numbers back to the opener. The opener passes in a "key", the counts, base-data ids and any
 * existing serial rows, and afterCreateNewData copies these into the model. Clicking the sn
 * field's button saves the current row index in the page cache and opens the serial query form.
 * closedCallBack writes the picked serials into the grid, starting at that saved row. The
 * "serialnumber" count is recomputed after sn edits, row deletes and each callback. btnok returns
 * the rows only when that count equals "selectnumber".
 */
package kd.occ.ocococ.formplugin.deliveryorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.FormShowUtils;
import kd.occ.ocbase.common.util.pos.NotificationUtil;

/**
* 功能描述:维护序列号
*/
public class SerialEdit extends AbstractBillPlugIn {

    /**
     * Cancels the open unless the custom param "key" is "delivery", "return" or "posreturn"; a
     * missing key fails all three checks and is also rejected. The same key is forwarded to the
     * query form in beforeSnSelect.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String sign = (String) e.getFormShowParameter().getCustomParam("key");
        if (!StringUtils.equals(sign, "delivery") && !StringUtils.equals(sign, "return") && !StringUtils.equals(sign, "posreturn")) {
            e.setCancelMessage("页面打开参数有误， 请稍后重试。");
            e.setCancel(true);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the button on the sn text field, so its clicks arrive in click with the key
        // "sn".
        TextEdit snEdit = this.getView().getControl("sn");
        snEdit.addButtonClickListener(this);
        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * Missing counts default to 0 and missing base-data ids to 0L. Rows passed as "entryentity"
     * replace any existing rows, one row per JSON element, in the same order.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object selectNumber = customParams.getOrDefault("selectnumber", 0);
        this.getModel().setValue("selectnumber", selectNumber);
        Object serialNum = customParams.getOrDefault("serialnumber", 0);
        this.getModel().setValue("serialnumber", serialNum);
        Object goodsId = customParams.getOrDefault("goodsid", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "goodsid", goodsId);
        Object materialId = customParams.getOrDefault("materialid", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "materialid", materialId);
        Object auxPtyId = customParams.getOrDefault("auxpty", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "auxpty", auxPtyId);
        Object stockOrgId = customParams.getOrDefault("stockorg", 0L);
        DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "stockorg", stockOrgId);
        JSONArray sns = (JSONArray) customParams.getOrDefault("entryentity", null);
        if (!CollectionUtils.isEmpty(sns)) {
            // Clearing first means the new rows start empty and match sns one to one.
            this.getModel().deleteEntryData("entryentity");
            int[] indexes = this.getModel().batchCreateNewEntryRow("entryentity", sns.size());
            int i =  0;
            // The counter i pairs the i-th JSON element with the i-th row index returned by
            // batchCreateNewEntryRow.
            for (int index : indexes) {
                JSONObject sn = (JSONObject) sns.get(i);
                String strSn = sn.getString("sn");
                this.getModel().setValue("sn", strSn, index);
                // fastjson's getLongValue yields 0 when "supplyserialid" is absent.
                long snMainFileId = sn.getLongValue("supplyserialid");
                DynamicObjectUtils.setBaseDataByPkValue(this.getModel(), "supplyserialid", snMainFileId, index);
                String comment = sn.getString("comment");
                this.getModel().setValue("comment", comment, index);
                i++;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only edits to sn change the count; other fields are ignored here.
        if (StringUtils.equals(key, "sn")) {
            this.updateSerialNumber();
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control ctrl = (Control) e.getSource();
        switch (ctrl.getKey()) {
            case "sn":
                int currIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                // The row index is cached under a key that includes the page id, because
                // closedCallBack runs later and has no other way to learn which row was clicked.
                this.getPageCache().put("index_" + this.getView().getPageId(), String.valueOf(currIndex));
                this.beforeSnSelect();
                break;
            case "btnok":
                this.confirm();
                break;
        }
    }

    /**
     * Passes material, aux property and stock org pks to the query form, with multi-select on.
     * locksnmainfiles holds the ids already in use, from this grid and from the opener. snmainfile
     * holds the ids the opener sent as this line's rows. The callback's actionId equals the form
     * id, and closedCallBack checks for exactly that id.
     */
    private void beforeSnSelect() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long materialId = DynamicObjectUtils.getPkValue(dataEntity, "materialid");
        long auxPtyId = DynamicObjectUtils.getPkValue(dataEntity, "auxpty");
        long stockOrgId = DynamicObjectUtils.getPkValue(dataEntity, "stockorg");
        Map<String, Object> customParams = new HashMap(0);
        customParams.put("materialid", materialId);
        customParams.put("auxpty", auxPtyId);
        customParams.put("stockorg", stockOrgId);
        customParams.put("ismul", Boolean.TRUE);
        customParams.put("locksnmainfiles", this.getExistId());
        customParams.put("snmainfile", this.getExpect());
        String sign = (String) this.getView().getFormShowParameter().getCustomParam("key");
        customParams.put("key", sign);
        FormShowParameter parameter = FormShowUtils.openNewForm("", "ocococ_snmainfile_query", ShowType.Modal, OperationStatus.ADDNEW, customParams);
        parameter.setCloseCallBack(new CloseCallBack(this, "ocococ_snmainfile_query"));
        this.getView().showForm(parameter);
    }

    /**
     * For example, selectnumber 3 with two filled sn rows shows a tip and leaves the form open.
     * After the counts match, at least one row is still required. Rows whose supplyserialid pk is
     * not above 0 are skipped, so the returned array can be shorter than serialnumber.
     */
    private void confirm() {
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        int selectNumber = DynamicObjectUtils.getInt(dataEntity, "selectnumber");
        int serialNumber = DynamicObjectUtils.getInt(dataEntity, "serialnumber");
        if (selectNumber != serialNumber) {
            NotificationUtil.showDefaultTipNotify("商品数量与已选择序列号数量不同，请调整后再试。", this.getView());
        } else {
            DynamicObjectCollection entryEntities = DynamicObjectUtils.getDynamicObjectCollection(dataEntity, "entryentity");
            if (CollectionUtils.isEmpty(entryEntities)) {
                NotificationUtil.showDefaultTipNotify("请维护序列号明细。", this.getView());
            } else {
                JSONArray data = new JSONArray();
                Iterator<DynamicObject> iterator = entryEntities.iterator();

                while(iterator.hasNext()) {
                    DynamicObject entryEntity = iterator.next();
                    long snMainFileId = DynamicObjectUtils.getPkValue(entryEntity, "supplyserialid");
                    if (snMainFileId > 0L) {
                        JSONObject datum = new JSONObject();
                        datum.put("supplyserialid", snMainFileId);
                        String sn = DynamicObjectUtils.getString(entryEntity, "sn");
                        datum.put("sn", sn);
                        data.add(datum);
                    }
                }

                // The data is returned before close so the opener's close callback receives it.
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String key = e.getEntryProp().getName();
        // Deletes from other entries do not change the count.
        if (StringUtils.equals(key, "entryentity")) {
            this.updateSerialNumber();
        }
    }

    /**
     * Counts rows whose sn is non-blank rather than all rows. For example, four rows with one
     * blank sn set serialnumber to 3.
     */
    private void updateSerialNumber() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // toIntExact throws if the count exceeds the int range.
        int size = Math.toIntExact(entryEntity.stream().filter(x -> StringUtils.isNotBlank(DynamicObjectUtils.getString(x, "sn"))).count());
        this.getModel().setValue("serialnumber", size);
    }

    /**
     * Merges the supplyserialid pks of the grid rows with the opener's locksnmainfiles, dropping
     * duplicates through the Set, and returns an empty string when there are none. For example,
     * rows 11 and 12 plus parent ids [12, 13] give the three ids 11, 12 and 13 joined by commas,
     * in the Set's unspecified order.
     */
    public String getExistId() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        Set<Long> existIds =  entryEntity.stream().filter(x -> DynamicObjectUtils.get(x, "supplyserialid") != null).map(x -> DynamicObjectUtils.getPkValue(x, "supplyserialid")).collect(Collectors.toSet());
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray parentExistIds = (JSONArray) customParams.getOrDefault("locksnmainfiles", null);
        if (!CollectionUtils.isEmpty(parentExistIds)) {
            // The parent sends plain ids, which arrive as numbers after transport.
            existIds.addAll(parentExistIds.stream().map(x -> Long.valueOf(String.valueOf(x))).collect(Collectors.toSet()));
        }
        if (CollectionUtils.isEmpty(existIds)) {
            return "";
        } else {
            return StringUtils.join(existIds.toArray(), ",");
        }
    }

    /**
     * Lists the supplyserialid of each element of the opener's "entryentity" param, joined by
     * commas and not deduplicated. An element without the field contributes "0".
     */
    private String getExpect() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray curExistIds = (JSONArray) customParams.getOrDefault("entryentity", null);
        if (!CollectionUtils.isEmpty(curExistIds)) {
            return curExistIds.stream().map(x -> String.valueOf(((JSONObject) x).getLongValue("supplyserialid"))).collect(Collectors.joining(","));
        } else {
            return "";
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        if (returnData != null) {
            String actionId = e.getActionId();
            // Only a list returned by the serial query form is handled; any other return value is
            // ignored.
            if (StringUtils.equals(actionId, "ocococ_snmainfile_query") && returnData instanceof List) {
                List<JSONObject> data = (List) returnData;
                if (!CollectionUtils.isEmpty(data)) {
                    // The row index was stored in the page cache when the serial button was clicked.
                    // If that cache entry is missing, parseInt throws on null.
                    int currIndex = Integer.parseInt(this.getPageCache().get("index_" + this.getView().getPageId()));
                    // Each returned item fills the current row, and then a row is inserted just
                    // below it for the next item. N items therefore use the saved row and N-1 new
                    // rows. For example, saved index 2 and three items fill rows 2, 3 and 4. Any
                    // sn already in the saved row is overwritten.
                    this.getModel().beginInit();
                    int size = data.size();

                    for (int i = 0; i < size; ++i) {
                        JSONObject datum = data.get(i);
                        // The query form returns the id as "snmainfile", and it is stored in this
                        // grid's "supplyserialid".
                        long snMainFileId = datum.getLongValue("snmainfile");
                        this.getModel().setItemValueByID("supplyserialid", snMainFileId, currIndex);
                        String sn = datum.getString("sn");
                        this.getModel().setValue("sn", sn, currIndex);
                        if (i < size - 1) {
                            currIndex = this.getModel().insertEntryRow("entryentity", currIndex + 1);
                        }
                    }

                    this.getModel().endInit();
                    this.getView().updateView("entryentity");
                    // Removing the cached index stops a later callback from reusing a stale row.
                    // The count is then refreshed directly.
                    this.getPageCache().remove("index_" + this.getView().getPageId());
                    this.updateSerialNumber();
                }
            }
        }
    }
}
