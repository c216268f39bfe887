/*
 * Runs a paged pick list of serial numbers for a parent form and sends the chosen rows back to it.
 * The filters come from the form's custom parameters: stock org, material, auxiliary property,
 * locked ids, excepted ids, and a key that picks the status and org rule. A search text kept in
 * the page cache is added to these. getData turns the filters into one SQL template, used once for
 * a row count and once, wrapped in a row_number window, for the current page. The model fields
 * pageindex, pagesize and totalcount hold the paging state; buttons, the page-size field and the
 * search box all end by changing pageindex or calling fillData, which rebuilds the entryentity
 * grid.
 */
package kd.occ.ocococ.formplugin.deliveryorder.pos;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.pos.DbUtil;
import kd.occ.ocbase.common.util.pos.NotificationUtil;
import kd.occ.ocococ.common.util.CommonUtil;

/**
 * 序列号查询
 *
 */
public class SerialNumberQueryFormPlugin extends AbstractFormPlugin implements RowClickEventListener, SearchEnterListener {
    /**
     * 缓存键前缀
     */
    private static final String SIGN_CACHE = "SN_";

    /**
     * 注册控件事件
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The paging buttons and confirm go through click, a grid double-click goes to
        // entryRowDoubleClick, and Enter in the search box goes to search.
        super.registerListener(e);
        this.addClickListeners(new String[]{"first", "previous", "next", "last"});
        this.addClickListeners(new String[]{"btn_confirm"});
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
        Search search = this.getView().getControl("search");
        search.addEnterListener(this);
    }

    /**
     * 创建新数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Page size code C maps to 20 in getPageSize(String), so the fixed range 0 to 20 below
        // matches the first page of that size; passing true also writes the page count to
        // totalcount.
        this.setDefaultPageSizeAndIndex();

        // The search text is read from the page cache; when nothing is stored it yields no like
        // filter.
        String searchText = this.getSearchText();
        List<JSONObject> data = this.getData(0, 20, true, searchText);
        if (!CollectionUtils.isEmpty(data)) {
            // Passing true skips beginInit/endInit and the grid refresh, since the view binds this
            // data afterwards.
            this.fillData(data, true);
        }
    }

    /**
     * 绑定数据
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // totalcount holds a page count, not a row count; it was written inside getData during
        // afterCreateNewData.
        int totalCount = CommonUtil.formatObjectToInt(this.getModel().getValue("totalcount"));
        this.setTotalPageSize(totalCount);
        this.setEnable(1, totalCount);

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Built-in grid paging is switched off because the form pages itself through SQL row
        // ranges.
        entryGrid.setSplitPage(false);

        Map<String, Object> style = new HashMap<>(1);
        // ismul is a parent-supplied custom parameter; it turns on the grid's multi-select column
        // here and decides in returnData whether a list or a single object is sent back.
        Boolean isMulti = (Boolean) this.getView().getFormShowParameter().getCustomParam("ismul");
        // 是否开启多选按钮
        style.put("ismul", isMulti);
        this.getView().updateControlMetadata("entryentity", style);
    }

    /**
     * 控件回传事件
     *
     * @param e
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);

        Object source = e.getSource();
        if (source instanceof FieldEdit) {
            FieldEdit edit = (FieldEdit) source;
            // Typed page numbers are checked against 1 and the page count in totalcount; on
            // failure the field is redrawn from the model and the post-back is cancelled, so the
            // bad value does not reach the model.
            if (StringUtils.equals(edit.getKey(), "pageindex")) {
                int value = CommonUtil.formatObjectToInt(e.getValue());
                if (value < 1) {
                    // 不允许小于1
                    this.getView().updateView("pageindex");
                    e.setCancel(true);
                }
                int totalCount = CommonUtil.formatObjectToInt(this.getModel().getValue("totalcount"));
                if (value > totalCount) {
                    // 不允许大于总页数
                    this.getView().updateView("pageindex");
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * 属性值改变事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        ChangeData[] changeSet = e.getChangeSet();
        // A missing or empty change set means there is nothing to reload; otherwise only the first
        // change entry is read.
        if (changeSet == null || changeSet.length <= 0) {

            return;
        }

        String fieldKey = e.getProperty().getName();
        Object newValue = changeSet[0].getNewValue();

        switch (fieldKey) {
            case "pageindex":
                // 页码
                this.pageIndexChanged(newValue);
                break;
            case "pagesize":
                // 每页数量
                this.pageSizeChanged(newValue);
                break;
            default:
                break;
        }
    }

    /**
     * 点击事件
     *
     * @param e
     */
    @Override
    public void click(EventObject e) {
        super.click(e);

        // Each page button only writes pageindex through updatePageIndex; the reload itself comes
        // from propertyChanged calling pageIndexChanged.
        Control ctrl = (Control) e.getSource();
        String ctrlKey = ctrl.getKey();

        switch (ctrlKey) {
            case "first":
                // 首页
                this.updatePageIndex(1);
                break;
            case "previous":
                // 上页
                int pageIndex = this.getPageIndex() - 1;
                // On page 1 this gives 0, so the previous button does nothing.
                if (pageIndex > 0) {
                    this.updatePageIndex(pageIndex);
                }
                break;
            case "next":
                // 下页
                pageIndex = this.getPageIndex() + 1;
                int totalCount = CommonUtil.formatObjectToInt(this.getModel().getValue("totalcount"));
                // Example: on page 3 of 3 the target is 4, which exceeds totalcount, so nothing
                // happens.
                if (pageIndex <= totalCount) {
                    this.updatePageIndex(pageIndex);
                }
                break;
            case "last":
                // 末页
                pageIndex = CommonUtil.formatObjectToInt(this.getModel().getValue("totalcount"));
                this.updatePageIndex(pageIndex);
                break;
            case "btn_confirm":
                // 确认
                this.returnData();
                break;
            default:
                break;
        }
    }

    /**
     * 查询框点击回车事件
     *
     * @param e
     */
    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        if (StringUtils.equals(search.getKey(), "search")) {

            String searchText = e.getText();
            // The text is keyed by page id, so later paging and page-size changes reuse the same
            // filter through getSearchText.
            getPageCache().put(SIGN_CACHE + this.getView().getPageId(), searchText);

            int pageSize = this.getPageSize();
            // pageindex is reset to 1 in init mode, so the new value is written without running
            // pageIndexChanged; fillData below then loads page 1 and recounts pages for the new
            // filter.
            this.setDefaultPageIndex(false);
            this.fillData(1, pageSize, true, searchText);

            int totalCount = CommonUtil.formatObjectToInt(this.getModel().getValue("totalcount"));
            this.setEnable(1, totalCount);
        }
    }

    /**
     * 分录行双击控件
     *
     * @param e
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        EntryGrid entryGrid = (EntryGrid) e.getSource();

        if (StringUtils.equals(entryGrid.getEntryKey(), "entryentity")) {
            // Only the double-clicked row is returned, as one object, whatever ismul says.
            int index = e.getRow();

            this.returnData(index);
        }
    }

    /**
     * 界面关闭事件
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Drops this form's search text so the cache entry does not outlive the page.
        getPageCache().remove(SIGN_CACHE + this.getView().getPageId());
    }

    /**
     * 填充数据
     *
     * @param pageIndex            页码
     * @param pageSize             每页数量
     * @param isStatisticsCount    是否统计总页码
     * @param searchText
     */
    private void fillData(int pageIndex, int pageSize, boolean isStatisticsCount, String searchText) {
        // start is exclusive and end inclusive in the rowNum filter; e.g. page 3 of size 20 gives
        // 40 and 60, which selects rows 41 to 60.
        int start = this.getStart(pageIndex, pageSize);
        int end = this.getEnd(pageIndex, pageSize);
        List<JSONObject> data = this.getData(start, end, isStatisticsCount, searchText);

        // This only refreshes the label; totalcount itself was written inside getData.
        if (isStatisticsCount) {
            int totalCount = CommonUtil.formatObjectToInt(this.getModel().getValue("totalcount"));
            this.setTotalPageSize(totalCount);
        }

        this.fillData(data, false);
    }

    /**
     * 填充数据
     *
     * @param data                 数據
     * @param isCreateNewData      是否為創建新數據
     */
    private void fillData(List<JSONObject> data, boolean isCreateNewData) {

        // When reloading an open form, the rows are rebuilt in init mode and the grid is redrawn
        // once at the end.
        if (!isCreateNewData) {
            this.getModel().beginInit();
        }

        // Every reload replaces all rows, so the grid holds just the loaded page and row indexes
        // match the query result.
        this.getModel().deleteEntryData("entryentity");
        for (JSONObject datum : data) {
            int index = this.getModel().createNewEntryRow("entryentity");
            // The base-data fields snmainfile, stockorg and stock receive raw ids; lotnum and
            // snstatus are plain text.
            this.getModel().setValue("snmainfile", datum.getLong("id"), index);
            this.getModel().setValue("sn", datum.getString("sn"), index);
            this.getModel().setValue("stockorg", datum.getLong("stockorg"), index);
            this.getModel().setValue("stock", datum.getLong("stock"), index);
            this.getModel().setValue("lotnum", datum.getString("lotnum"), index);
            this.getModel().setValue("snstatus", datum.getString("snstatus"), index);
        }

        if (!isCreateNewData) {
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * 设置总页数
     *
     * @param totalCount 总页数
     */
    private void setTotalPageSize(int totalCount) {
        Label totalPageSize = this.getView().getControl("totalpage");

        // The value shown is a page count; e.g. 3 prints 共3页.
        totalPageSize.setText(String.format("共%d页", totalCount));
    }

    /**
     * 设置默认页码
     *
     * @param isNew
     */
    private void setDefaultPageIndex(boolean isNew) {
        // isNew true is used while the form is being created, where the value is set without init
        // mode or a refresh.
        if (!isNew) {
            this.getModel().beginInit();
        }

        this.updatePageIndex(1);

        if (!isNew) {
            this.getModel().endInit();
            this.getView().updateView("pageindex");
        }
    }

    /**
     * 设置默认每页数量和页码
     */
    private void setDefaultPageSizeAndIndex() {
        // Code C means 20 rows per page in getPageSize(String).
        this.getModel().setValue("pagesize", "C"); // 默认C类
        // 设置默认页码
        this.setDefaultPageIndex(true);
    }

    /**
     * 页码改变事件
     *
     * @param newValue
     */
    private void pageIndexChanged(Object newValue) {
        // Only the rows of the new page are fetched; the page count is not recomputed because the
        // filter and page size are unchanged.
        int pageIndex = CommonUtil.formatObjectToInt(newValue);
        int pageSize = this.getPageSize();
        String searchText = this.getSearchText();

        this.fillData(pageIndex, pageSize, false, searchText);
        int totalCount = CommonUtil.formatObjectToInt(this.getModel().getValue("totalcount"));
        this.setEnable(pageIndex, totalCount);
    }

    /**
     * 页面大小改变事件
     */
    private void pageSizeChanged(Object newValue) {
        // Returning to page 1 first keeps the index inside the new page count, which may be
        // smaller.
        this.setDefaultPageIndex(false);
        // The size comes from the new value passed in rather than being read back from the model.
        int pageSize = this.getPageSize(CommonUtil.formatStringToEmpty(newValue));
        String searchText = this.getSearchText();

        this.fillData(1, pageSize, true, searchText);
        int totalCount = CommonUtil.formatObjectToInt(this.getModel().getValue("totalcount"));
        this.setEnable(1, totalCount);
    }

    /**
     * 更新页码
     *
     * @param pageIndex 页码
     */
    private void updatePageIndex(int pageIndex) {
        // Writing pageindex outside init mode is what triggers the reload through propertyChanged.
        this.getModel().setValue("pageindex", pageIndex);
    }

    /**
     * 返回数据给父界面
     */
    private void returnData() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();

        // With nothing selected, a tip is shown and the form stays open.
        if (selectRows == null || selectRows.length < 1) {

            NotificationUtil.showDefaultTipNotify("请选择要处理的数据。", this.getView());
            return;
        }

        Boolean isMultiSelect = (Boolean) this.getView().getFormShowParameter().getCustomParam("ismul");

        // In multi-select mode a JSON list of every selected row is returned; otherwise only the
        // first selected row, as one object. The form closes in both cases.
        if (isMultiSelect) {
            this.returnData(selectRows);
        } else {
            this.returnData(selectRows[0]);
        }

        this.getView().close();
    }

    /**
     * 返回数据给父界面
     *
     * @param index
     */
    private void returnData(int index) {
        // The row is read from the model by its grid index, which lines up because the grid holds
        // exactly the loaded page.
        DynamicObject entryEntity = this.getModel().getEntryRowEntity("entryentity", index);
        JSONObject returnData = this.getReturnData(entryEntity);

        this.getView().returnDataToParent(returnData);
    }

    /**
     * 返回数据给父界面
     *
     * @param indexes
     */
    private void returnData(int[] indexes) {
        DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntities)) {
            return;
        }

        // The output keeps the order of the selected indexes.
        List<JSONObject> returnData = new ArrayList<>(indexes.length);
        for (int index : indexes) {
            DynamicObject entryEntity = entryEntities.get(index);
            returnData.add(this.getReturnData(entryEntity));
        }

        this.getView().returnDataToParent(returnData);
    }

    /**
     * 设置总页数
     */
    private void setTotalCount(String sqlFormat, long stockOrgId, long materialId, long auxPtyId, String sign, String likeSql) {
        // The count uses the same template as the page query with count(1) as the select list, so
        // counts and pages share identical filters.
        String sql = String.format(sqlFormat, "count(1) as totalcount");
        if (StringUtils.isNotBlank(likeSql)) {
            sql += likeSql;
        }
        // No start and end are added because the count query has no rowNum range.
        List<Object> params = this.getCommonParams(stockOrgId, materialId, auxPtyId, sign);

        int size = DB.query(DbUtil.SYS, sql, params.toArray(), rh -> {
            int count = 0;
            if (rh.next()) {
                count = rh.getInt("totalcount");
            }
            return count;
        });

        int pageSize = this.getPageSize();
        // Rows become pages by rounding up: 45 rows at 20 per page gives ceil(2.25) = 3; 0 rows
        // gives 0, which is raised to 1 below so page 1 stays valid.
        int totalCount = CommonUtil.formatObjectToInt(Math.ceil(size * 1.0 / pageSize));
        if (totalCount <= 0) {
            // 最小是1
            totalCount = 1;
        }

        this.getModel().setValue("totalcount", totalCount);
    }

    /**
     * 设置按钮可用或不可用
     *
     * @param pageIndex
     * @param totalCount
     */
    private void setEnable(int pageIndex, int totalCount) {
        // Examples: page 1 of 1 disables all four buttons; page 1 of 3 enables only next and last;
        // page 3 of 3 enables only first and previous; page 2 of 3 enables all four.
        if (pageIndex == 1) {
            if (totalCount != 1) {
                this.getView().setEnable(Boolean.FALSE, "first", "previous");
                this.getView().setEnable(Boolean.TRUE, "next", "last");
            } else {
                this.getView().setEnable(Boolean.FALSE, "first", "previous", "next", "last");
            }
        } else if (pageIndex == totalCount) {
            this.getView().setEnable(Boolean.TRUE, "first", "previous");
            this.getView().setEnable(Boolean.FALSE, "next", "last");
        } else {
            this.getView().setEnable(Boolean.TRUE, "first", "previous", "next", "last");
        }
    }

    /**
     * 每页数量
     *
     * @return
     */
    private int getPageSize() {
        // pagesize holds a code from A to G, not a number; a blank code falls back to C.
        String pageSizeKey = CommonUtil.formatStringToEmpty(this.getModel().getValue("pagesize"));
        if (StringUtils.isBlank(pageSizeKey)) {
            pageSizeKey = "C";
        }

        return this.getPageSize(pageSizeKey);
    }

    /**
     * 页码
     *
     * @return
     */
    private int getPageIndex() {
        int pageIndex = CommonUtil.formatObjectToInt(this.getModel().getValue("pageindex"));

        // An empty or non-positive page index is treated as page 1.
        if (pageIndex <= 0) {
            pageIndex = 1;
        }

        return pageIndex;
    }

    /**
     * 执行开始的索引数
     *
     * @param pageIndex      页码
     * @param pageSize       页面大小
     * @return 开始的索引数
     */
    private int getStart(int pageIndex, int pageSize) {
        // Example: page 1 gives 0; page 2 at size 50 gives 50.
        return (pageIndex - 1) * pageSize;
    }

    /**
     * 取结束索引数
     *
     * @param pageIndex        页码
     * @param pageSize         页面大小
     * @return 结束索引
     */
    private int getEnd(int pageIndex, int pageSize) {
        return pageIndex * pageSize;
    }

    /**
     * 获取数据
     *
     * @param start                开始的索引数
     * @param end                  结束的索引数
     * @param isStatisticsCount    是否统计总页码
     * @param searchText           查询文本
     * @return 数据集合
     */
    private List<JSONObject> getData(int start, int end, boolean isStatisticsCount, String searchText) {
        // Every filter comes from the parameters the parent passed when opening the form; a
        // missing value becomes 0 or an empty string, which leaves that filter out.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        long stockOrgId = CommonUtil.formatObjectToLong(customParams.getOrDefault("stockorg", 0L));
        long materialId = CommonUtil.formatObjectToLong(customParams.getOrDefault("materialid", 0L));
        long auxPtyId = CommonUtil.formatObjectToLong(customParams.getOrDefault("auxpty", 0L));
        // locksnmainfiles lists ids to hide, snmainfile lists ids that pass the status check
        // anyway, and key chooses the status and org rule in getOrgAndStatusSql.
        String lockSnIds = CommonUtil.formatStringToEmpty(customParams.getOrDefault("locksnmainfiles", ""));
        String except = CommonUtil.formatStringToEmpty(customParams.getOrDefault("snmainfile", ""));
        String sign = CommonUtil.formatStringToEmpty(customParams.getOrDefault("key", ""));

        String sqlFormat = this.getSqlFormat(stockOrgId, materialId, auxPtyId, lockSnIds, except, sign);
        String likeSql = this.getLikeSql(searchText);

        if (isStatisticsCount) {
            this.setTotalCount(sqlFormat, stockOrgId, materialId, auxPtyId, sign, likeSql);
        }

        String selectFields = this.getSelectFields();
        String querySql = String.format(sqlFormat, selectFields);
        if (StringUtils.isNotBlank(likeSql)) {
            querySql += likeSql;
        }

        // The inner query numbers rows by serial-number id, and the outer filter keeps the window
        // from start exclusive to end inclusive.
        String sql = "select * from (" + querySql + ") tsn where tsn.rowNum > ? and tsn.rowNum <= ? ";
        // Parameters follow the order of the placeholders: org ids, material, auxiliary property,
        // then start and end; the like text is inlined, so it adds none.
        Object[] params = this.getParams(stockOrgId, materialId, auxPtyId, sign, start, end);

        // Rows are copied into JSON objects carrying just the columns that fillData writes to the
        // grid.
        return DB.query(DbUtil.SYS, sql, params, rs -> {
            List<JSONObject> data = new ArrayList<>(0);
            while (rs.next()) {
                JSONObject datum = new JSONObject();
                datum.put("id", rs.getLong("id"));
                datum.put("sn", rs.getString("sn"));
                datum.put("stockorg", rs.getLong("stockorg"));
                datum.put("stock", rs.getLong("stock"));
                datum.put("lotnum", rs.getString("lotnum"));
                datum.put("snstatus", rs.getString("snstatus"));

                data.add(datum);
            }

            return data;
        });
    }

    /**
     * 获取返回父界面数据
     *
     * @param entryEntity   分录实体
     * @return 返回父界面数据
     */
    private JSONObject getReturnData(DynamicObject entryEntity) {
        // snstatus stays in the grid but is not part of what the parent receives.
        JSONObject returnData = new JSONObject();
        // snmainfile, stockorg and stock are base-data fields, so their primary keys are sent
        // rather than the objects.
        long snMainFileId = DynamicObjectUtils.getPkValue(entryEntity, "snmainfile");
        returnData.put("snmainfile", snMainFileId);

        String sn = DynamicObjectUtils.getString(entryEntity, "sn");
        returnData.put("sn", sn);

        long stockOrgId = DynamicObjectUtils.getPkValue(entryEntity, "stockorg");
        returnData.put("stockorg", stockOrgId);

        long stockId = DynamicObjectUtils.getPkValue(entryEntity, "stock");
        returnData.put("stock", stockId);

        String lotNum = DynamicObjectUtils.getString(entryEntity, "lotnum");
        returnData.put("lotnum", lotNum);

        return returnData;
    }

    /**
     * 获取公共参数
     * @param stockOrgId    库存组织ID
     * @param materialId    物料ID
     * @param auxPtyId      辅助属性ID
     * @param sign          标识
     * @return              公共参数集合
     */
    public List<Object> getCommonParams(long stockOrgId, long materialId, long auxPtyId, String sign) {
        // Values must follow the order of the ? marks built by getOrgAndStatusSql and
        // getSqlFormat, and each is added only when its clause is generated.
        List<Object> params = new ArrayList<>(2);
        if (stockOrgId != 0L) {
            // 库存组织
            params.add(stockOrgId);
            // With key return or empty, the default org clause has two placeholders, one for the
            // keeping org and one for the source org, so the id is added twice.
            if (StringUtils.equals(sign, "return") || StringUtils.isEmpty(sign)) {
                params.add(stockOrgId);
            }
        }

        if (materialId != 0L) {
            // 物料
            params.add(materialId);
        }

        if (auxPtyId != 0L) {
            // 辅助属性
            params.add(auxPtyId);
        }

        return params;
    }

    /**
     * 获取执行sql参数
     * @param stockOrgId    库存组织ID
     * @param materialId    物料ID
     * @param auxPtyId      辅助属性ID
     * @param sign          标识
     * @param start         开始的索引数
     * @param end           结束的索引数
     * @return              sql参数
     */
    private Object[] getParams(long stockOrgId, long materialId, long auxPtyId, String sign, int start, int end) {
        List<Object> params = this.getCommonParams(stockOrgId, materialId, auxPtyId, sign);

        // The window bounds go last because the rowNum filter wraps the whole query.
        params.add(start);
        params.add(end);

        return params.toArray();
    }

    /**
     * 获取查询字段
     *
     * @return 查询字段
     */
    private String getSelectFields() {
        // For statuses A, B and C, org and warehouse come from the track's keeping columns; for
        // other statuses they come from its source columns. rowNum is ordered by id so pages stay
        // stable between requests.
        return "row_number() over(order by ts.fid) as rowNum, ts.fid as id, ts.fnumber as sn, case when ts.fsnstatus in ('A', "
            + "'B', 'C') then tst.fkeeporgid else tst.fsrcinvorgid end as stockorg, case when ts.fsnstatus in ('A', 'B', 'C') then "
            + "tst.fwarehouseid else tst.fsrcwarehouseid end as stock, tst.finlotnum as lotnum, ts.fsnstatus as snstatus, ts"
            + ".fmaterialid as material ";
    }

    /**
     * 获取查询文本
     *
     * @return 查询文本
     */
    private String getSearchText() {
        // Returns null until a search has been entered for this page.
        return getPageCache().get(SIGN_CACHE + this.getView().getPageId());
    }

    /**
     * 获取SQL
     *
     * @param stockOrgId    库存组织ID
     * @param materialId    物料ID
     * @param auxPtyId      辅助属性ID
     * @param lockSnIds     锁定序列号ID
     * @param sign          标识
     * @param except        排除序列号
     *
     * @return 分页数据表格SQL
     */
    public String getSqlFormat(long stockOrgId, long materialId, long auxPtyId, String lockSnIds, String except, String sign) {
        // The template keeps %s for the select list, later filled with either count(1) or the page
        // fields; the joins reach the serial number's latest movement track through
        // ffinalaudittrailid.
        String sql = "select %s from t_bd_snmainfile ts left join t_bd_snmovetrack_rel tsr on ts.ffinalaudittrailid = "
            + "tsr.fid left join t_bd_snmovetrack tst on tsr.ftrackid = tst.fid where ";

        // This clause sits right after where, so every later condition starts with and.
        String orgAndStatusSql = this.getOrgAndStatusSql(sign, stockOrgId, except);
        if (StringUtils.isNotBlank(orgAndStatusSql)) {
            sql += orgAndStatusSql;
        }

        // 物料
        if (materialId != 0L) {
            sql += "and ts.fmaterialid = ? ";
        }

        // 辅助属性
        if (auxPtyId != 0L) {
            sql += "and ts.fauxptyid = ? ";
        }

        // Only numeric ids survive toIdList, so the locked list is inlined as plain numbers.
        String lockIdList = this.toIdList(lockSnIds);
        if (StringUtils.isNotBlank(lockIdList)) {
            // 有锁定的序列号
            sql += String.format("and not exists (select 1 from t_bd_snmainfile ts1 where ts1.fid in (%s) and ts1.fid = "
                + "ts.fid)", lockIdList);
        }

        return sql;
    }

    /**
     * 将逗号分隔的ID文本转换为数值ID列表
     *
     * @param ids 逗号分隔的ID
     * @return 数值ID列表
     */
    private String toIdList(String ids) {
        // Example: "12, 7,,abc,30" yields "12,7,30"; blank parts and non-numbers are dropped.
        StringBuilder idList = new StringBuilder();
        // Null or blank input gives an empty string, which callers treat as no id list.
        if (StringUtils.isBlank(ids)) {
            return "";
        }
        for (String id : ids.split(",")) {
            String trimmed = id.trim();
            if (trimmed.isEmpty()) {
                continue;
            }
            long value;
            try {
                value = Long.parseLong(trimmed);
            } catch (NumberFormatException ex) {
                continue;
            }
            if (idList.length() > 0) {
                idList.append(',');
            }
            idList.append(value);
        }
        return idList.toString();
    }

    /**
     * 获取模糊查询
     *
     * @param searchText 查询文本
     * @return 模糊查询
     */
    private String getLikeSql(String searchText) {
        // The text is inlined as a literal and matched anywhere in the serial number; a null or
        // blank search adds no condition.
        if (StringUtils.isNotBlank(searchText)) {
            // 单引号转义，防止SQL注入
            return "and ts.fnumber like '%" + searchText.replace("'", "''") + "%' ";
        }

        return "";
    }

    /**
     * 获取页面大小
     *
     * @param type 类型
     * @return 页面大小
     */
    private int getPageSize(String type) {
        int pageSize;
        // Codes A to G map to 5, 10, 20, 50, 100, 500 and 1000 rows; any other code falls back to
        // 20.
        switch (type) {
            case "A":
                pageSize = 5;
                break;
            case "B":
                pageSize = 10;
                break;
            case "C":
                pageSize = 20;
                break;
            case "D":
                pageSize = 50;
                break;
            case "E":
                pageSize = 100;
                break;
            case "F":
                pageSize = 500;
                break;
            case "G":
                pageSize = 1000;
                break;
            default:
                pageSize = 20;
                break;
        }

        return pageSize;
    }

    /**
     * 获取库存组织及序列号状态条件SQL
     *
     * @param sign        标识
     * @param stockOrgId  库存组织ID
     * @param except      排除的序列号ID
     * 
     * @return            库存组织及状态条件SQL
     */
    private String getOrgAndStatusSql(String sign, long stockOrgId, String except) {
        // The key picks both the allowed statuses and which track org column must match the stock
        // org.
        String orgSql = "";
        String statusSql;
        switch (sign) {
            case "delivery":    // 销售出库
                statusSql = " ts.fsnstatus in ('B') ";
                if (stockOrgId != 0L) {
                    orgSql = " tst.fkeeporgid = ? ";
                }
                break;
            case "posreturn":    // POS退货
                statusSql = " ts.fsnstatus in ('D') ";
                if (stockOrgId > 0L) {
                    orgSql = " tst.fsrcinvorgid = ? ";
                }
                break;
            default:
                statusSql = " ts.fsnstatus in ('A','B','C','D','E') ";
                if (stockOrgId > 0L) {
                    orgSql = " (tst.fkeeporgid = ? or tst.fsrcinvorgid = ?) ";
                }
                break;
        }

        String sql = "";
        String exceptIdList = this.toIdList(except);
        if (StringUtils.isNotBlank(exceptIdList)) {
            // Excepted ids bypass the status list but not the org check; e.g. key delivery with
            // except "5" gives ( ts.fsnstatus in ('B') or ts.fid in (5)) and tst.fkeeporgid = ?.
            sql += String.format(" (%s or ts.fid in (%s)) ", statusSql, exceptIdList);
        } else {
            sql += statusSql;
        }

        // An org id of 0 leaves out both this clause and its parameters in getCommonParams.
        if (StringUtils.isNotBlank(orgSql)) {
            sql += " and " + orgSql;
        }

        return sql;
    }
}
