/*
 * Limits a POS list and its filter panel to the store channels that the current user may act for.
 * getOwnerIds builds that set. It reads the user's enabled channel-user records, keeps only
 * channels marked as stores that pass the common status filter, and then keeps those whose sales
 * org the user may access for this list's entity. setFilter applies the set to every list query
 * through branchid, and filterContainerBeforeF7Select uses it to narrow the branch and cashier
 * lookups. The plugin keeps no fields, so each caller recomputes the set.
 */
package kd.occ.ocococ.formplugin.pos;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.occ.ocbase.business.helper.OrgHelper;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.util.F7Utils;
import kd.occ.ocbase.common.util.UserUtil;
import kd.occ.ocococ.common.util.CommonUtil;

public class BaseListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent e) {
        // The field name tells which filter lookup is opening. Only the branch and cashier lookups
        // get extra conditions, and every other lookup passes through unchanged.
        String key = e.getFieldName();
        List<QFilter> filters = e.getCustomQFilters();
        // When the event has no list yet, one is created and attached, so the conditions added
        // below reach the lookup.
        if (filters == null) {
            filters = new ArrayList<>();
            e.setCustomQFilters(filters);
        }
        List<Long> branchIdList = getOwnerIds();
        String[] branchCols = {"branchid.name"};
        if(ArrayUtils.contains(branchCols, key)){
            // Rows in the branch lookup are channels, so their ids are matched against the
            // permitted store ids.
            filters.add(new QFilter("id", "in", branchIdList));
        }

        String[] channelUserCols = {"cashierid.sysuser.name"};
        if(ArrayUtils.contains(channelUserCols, key)){
            // Rows in the cashier lookup are system users, so their ids are matched against the
            // sysuser ids of channel users from getChannelUserIds.
            filters.add(new QFilter("id","in",getChannelUserIds()));
        }
        super.filterContainerBeforeF7Select(e);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The branch column is cast to a common filter column so that its options can be replaced
        // by the channel list from getComboItems.
        FilterColumn fc = args.getFilterColumn("branchid.name");
        CommonFilterColumn col = (CommonFilterColumn) fc;
        List<ComboItem> comboItems = getComboItems();
        col.setComboItems(comboItems);
    }

    private List<Long> getChannelUserIds(){
        List<Long> pkIdList = new ArrayList<>(0);
        // Cashiers come only from channel users whose owner is one of the permitted stores, and
        // F7Utils adds the enabled-status condition.
        QFilter qFilter = new QFilter("owner","in",getOwnerIds());
        qFilter.and(F7Utils.getEnableStatus());
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_channeluser", "sysuser.id", qFilter.toArray(),null);
        while (dataSet.hasNext()){
            pkIdList.add((Long) dataSet.next().get("sysuser.id"));
        }
        // The data set is closed after it has been read in full.
        dataSet.close();
        return pkIdList;
    }

    /**
     * 根据登陆人得到授权的渠道，查询相关数据
     */
    public List<Long> getOwnerIds(String... args) {
        // Each extra argument names a boolean field of the channel user that must be true. For
        // example, getOwnerIds("x") adds the condition x = true.
        QFilter filter = new QFilter("sysuser", "=", UserServiceHelper.getCurrentUserId());
        filter.and("enable", "=", "1");
        for (String arg : args) {
            filter.and(arg, "=", true);
        }

        Map<Object, DynamicObject> userInfo = BusinessDataServiceHelper.loadFromCache("ocdbd_channeluser", filter.toArray());
        List<Long> owners = new ArrayList<>(userInfo.size());

        // A user with no enabled channel-user records gets an empty list, and the channel table is
        // not queried.
        if (userInfo.isEmpty()) {
            return owners;
        }

        // Zero means no default has been found yet. The first record flagged isdefault that also
        // has an owner sets it, and later defaults are ignored.
        long defaultOwnerId = 0;
        for (DynamicObject userItem : userInfo.values()) {
            DynamicObject owner = userItem.getDynamicObject("owner");
            // Records without an owning channel are skipped, so they neither count nor become the
            // default.
            if (owner == null) {
                continue;
            }

            long ownerId = CommonUtil.formatObjectToLong(owner.getPkValue());
            if (defaultOwnerId == 0 && userItem.getBoolean("isdefault")) {
                defaultOwnerId = ownerId;
            }

            owners.add(ownerId);
        }

        //根据渠道id的集合过滤出渠道是店铺的渠道id
        filter = F7Utils.getCommonStatusFilter();
        filter.and("id", "in", owners);
        filter.and("isstore", "=", Boolean.TRUE);

        List<Long> ownerIds = new ArrayList<>();
        DynamicObjectCollection data = QueryServiceHelper.query("ocdbd_channel", "id", filter.toArray());
        // None of the owned channels is an active store, so the result is empty.
        if (data == null || data.isEmpty()) {
            return new ArrayList<>(0);
        } else {
            for (DynamicObject item : data) {
                long itemId = DynamicObjectUtils.getPkValue(item);
                //默认渠道放在第一条
                if (defaultOwnerId == itemId) {
                    // Inserting at index 0 puts the default channel first in ownerIds.
                    ownerIds.add(0, itemId);
                } else {
                    ownerIds.add(itemId);
                }
            }

            //拿到当前登陆人有权限的组织
            //按渠道的销售组织过滤
            List<Long> orgIds = OrgHelper.getHasPermissionOrg(((IListView) this.getView()).getListModel().getEntityId(),
                    OrgHelper.getOrgViewType());

            // The second query keeps only channels whose saleorg is among the permitted orgs. The
            // result is built from this query's rows. For example, owned channels 10 (default), 20
            // and 30 with 30 not a store give ownerIds [10, 20], and if only 20's sales org is
            // permitted the result is [20].
            QFilter qFilter = new QFilter("id","in",ownerIds);
            qFilter.and("saleorg","in",orgIds);
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "ocdbd_channel", "id", qFilter.toArray(),null);
            List<Long> result = new ArrayList<>(0);
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                result.add((Long) row.get("id"));
            }
            dataSet.close();
            return result;
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // 默认按拥有权限的门店过滤
        List<QFilter> fs = e.getCustomQFilters();

        String branchKey = "branchid";
        // Runs after the base filters so that list rows are always limited to branches in the
        // permitted store set.
        QFilter branchFilter = new QFilter(branchKey, "in", getOwnerIds());
        fs.add(branchFilter);
    }

    /**
     * 根据登陆人下的渠道设置过滤条件下拉框
     */
    private List<ComboItem> getComboItems() {
        List<Object> orderChannelIds = UserUtil.getChannelIDs();
        if (orderChannelIds == null || orderChannelIds.size() == 0) {
            return new ArrayList<>(0);
        }

        // The channel ids come from UserUtil rather than getOwnerIds, so the drop-down is not
        // narrowed by the store or sales-org checks.
        Map<Object, DynamicObject> orderChannel = BusinessDataServiceHelper.loadFromCache(orderChannelIds.toArray(), "ocdbd_channel");
        if (orderChannel == null || orderChannel.size() <= 0) {
            return new ArrayList<ComboItem>(0);
        }
        Collection<DynamicObject> collection = orderChannel.values();
        List<ComboItem> comboItems = new ArrayList<ComboItem>(collection.size());
        for (DynamicObject object : orderChannel.values()) {
            ComboItem channel = new ComboItem();
            // The id and the value both carry the channel id as a string, and the caption shows
            // the channel name.
            channel.setId(String.valueOf(object.get("id")));
            channel.setValue(String.valueOf(object.get("id")));
            channel.setCaption(new LocaleString(object.getString("name")));
            comboItems.add(channel);
        }
        return comboItems;

    }
}
