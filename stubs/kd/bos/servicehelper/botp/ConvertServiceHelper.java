// Stand-in for the host platform's API: the conversion (push) engine, driven by rules in botp/*.json on the class path.
package kd.bos.servicehelper.botp;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * A rule: {"id", "source", "target", "srcEntry", "tgtEntry", "plugin", "writeBackPlugin" and "writeBackSum" (optional,
 * run by OperationServiceHelper),
 * "srcBillTypes": [bill type ids] (optional: picks this rule for source bills of those types),
 * "head": {targetField: spec}, "entry": {targetField: spec}}. A spec is a source path (entry map: read from the
 * source row when the row has its first segment, else from the bill; "^path" always from the bill; "path>entity.field"
 * gives the pk of the entity record whose field holds the path's value), "=text" for
 * a text constant, or a JSON number/boolean constant. Basedata values are carried as pks.
 */
public class ConvertServiceHelper {
    private static List<JSONObject> rules;

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        try {
            push(args, result);
        } catch (KDBizException e) {
            result.getTargetBillIds().clear();
            result.setMessage(e.getMessage());
            if (result.getBillReports().isEmpty()) {
                for (ListSelectedRow row : args.getSelectedRows()) {
                    result.getBillReports().add(new SourceBillReport(e.getMessage()));
                }
            }
        }
        return result;
    }

    private static void push(PushArgs args, ConvertOperationResult result) {
        String src = args.getSourceEntityNumber();
        String tgt = args.getTargetEntityNumber();
        List<DynamicObject> srcBills = new ArrayList<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject bill = DataStore.get(src, row.getPrimaryKeyValue());
            if (bill != null && !srcBills.stream().anyMatch(b -> b.getPkValue().equals(bill.getPkValue()))) {
                srcBills.add(bill);
            }
        }
        if (srcBills.isEmpty()) {
            throw new KDBizException("没有可下推的源单。");
        }
        // The rule is picked only from the source and target numbers and the bill type of the
        // first source bill, and every selected bill is converted with that one rule. No rule id
        // is read from the push arguments, unlike the platform, where a caller can name the
        // conversion rule to use through PushArgs.
        JSONObject rule = findRule(src, tgt, srcBills.get(0));
        MainEntityType tgtType = MetadataServiceHelper.getDataEntityType(tgt);
        AbstractConvertPlugIn plugin = newInstance(rule.getString("plugin"), AbstractConvertPlugIn.class);
        if (plugin == null) {
            plugin = new AbstractConvertPlugIn() { };
        }
        plugin.initialize(MetadataServiceHelper.getDataEntityType(src), tgtType);
        plugin.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs());
        BeforeBuildRowConditionEventArgs cond = new BeforeBuildRowConditionEventArgs(args.getSelectedRows());
        plugin.beforeBuildRowCondition(cond);

        String srcEntry = rule.getString("srcEntry");
        String tgtEntry = rule.getString("tgtEntry");
        Set<Object> pushed = linkedIds(tgt, tgtEntry, src, "srcbillentryid");
        List<DynamicObject> targets = new ArrayList<>();
        StringBuilder fails = new StringBuilder();
        for (DynamicObject bill : srcBills) {
            DynamicObject target = (DynamicObject) tgtType.createInstance();
            map(rule.getJSONObject("head"), bill, null, target);
            DynamicObjectCollection tgtRows = target.getDynamicObjectCollection(tgtEntry);
            for (DynamicObject row : bill.getDynamicObjectCollection(srcEntry)) {
                if (pushed.contains(DataStore.key(row.getPkValue())) || !passes(cond.getCustQFilters(), row)) {
                    continue;
                }
                DynamicObject tgtRow = tgtRows.addNew();
                tgtRow.set("seq", tgtRows.size());
                map(rule.getJSONObject("entry"), bill, row, tgtRow);
                link(tgtRow, tgtEntry, src, bill.getPkValue(), row.getPkValue());
            }
            String fail = "";
            if (tgtRows.isEmpty()) {
                fail = String.format("%s：没有可下推的分录（已下推或不满足下推条件%s）。", bill.getString("billno"),
                        cond.getCustFilterDesc() == null ? "" : "：" + cond.getCustFilterDesc());
                fails.append(fail);
            } else {
                targets.add(target);
            }
            result.getBillReports().add(new SourceBillReport(fail));
        }
        if (targets.isEmpty()) {
            throw new KDBizException(fails.toString());
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet(tgt, targets);
        plugin.afterCreateLink(new AfterCreateLinkEventArgs(set));
        plugin.afterConvert(new AfterConvertEventArgs(set));
        List<DynamicObject> bills = new ArrayList<>();
        for (ExtendedDataEntity e : set.FindByEntityKey(tgt)) {
            bills.add(e.getDataEntity());
        }
        for (DynamicObject bill : OperationServiceHelper.executeOperate("save", tgt, bills.toArray(new DynamicObject[0]))) {
            result.getTargetBillIds().add(bill.getPkValue());
        }
    }

    /** Sets the link fields (those the target row declares) and one link row in "<entry>_lk". */
    private static void link(DynamicObject row, String entry, String src, Object billId, Object rowId) {
        setIfDeclared(row, "srcbillid", billId);
        setIfDeclared(row, "srcbillentryid", rowId);
        setIfDeclared(row, "srcbillentity", src);
        if (row.containsProperty(entry + "_lk")) {
            DynamicObject lk = row.getDynamicObjectCollection(entry + "_lk").addNew();
            lk.set("seq", 1);
            lk.set(entry + "_lk_stableid", (long) Math.abs(src.hashCode()));
            lk.set(entry + "_lk_sbillid", billId);
            lk.set(entry + "_lk_sid", rowId);
        }
    }

    private static void setIfDeclared(DynamicObject obj, String prop, Object value) {
        if (obj.containsProperty(prop)) {
            obj.set(prop, value);
        }
    }

    private static boolean passes(List<QFilter> filters, DynamicObject row) {
        for (QFilter f : filters) {
            if (!f.test(row)) {
                return false;
            }
        }
        return true;
    }

    private static void map(JSONObject fields, DynamicObject bill, DynamicObject row, DynamicObject target) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Object v = f.getValue();
            if (v instanceof String) {
                String spec = (String) v;
                if (spec.startsWith("=")) {
                    v = spec.substring(1);
                } else {
                    String[] path = spec.replace("^", "").split(">");
                    boolean fromRow = row != null && !spec.startsWith("^") && row.containsProperty(path[0].split("\\.")[0]);
                    v = (fromRow ? row : bill).get(path[0]);
                    v = path.length > 1 && v != null ? lookup(path[1], v) : v;
                }
            }
            target.set(f.getKey(), v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
        }
    }

    /** The pk of the first record of "entity.field" whose field holds the value (or its pk), else null. */
    private static Object lookup(String entityField, Object value) {
        String[] ef = entityField.split("\\.");
        for (DynamicObject o : DataStore.all(ef[0])) {
            if (DataStore.key(o.get(ef[1])).equals(DataStore.key(value))) {
                return o.getPkValue();
            }
        }
        return null;
    }

    /** Ids in field idField of the target rows (entry tgtEntry of stored tgt bills) that came from entity src. */
    public static Set<Object> linkedIds(String tgt, String tgtEntry, String src, String idField) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject bill : DataStore.all(tgt)) {
            for (DynamicObject row : bill.getDynamicObjectCollection(tgtEntry)) {
                if (row.containsProperty("srcbillentity") && src.equals(row.getString("srcbillentity"))) {
                    ids.add(DataStore.key(row.get(idField)));
                }
            }
        }
        return ids;
    }

    private static JSONObject findRule(String src, String tgt, DynamicObject firstBill) {
        JSONObject fallback = null;
        for (JSONObject rule : rules()) {
            if (!src.equals(rule.getString("source")) || !tgt.equals(rule.getString("target"))) {
                continue;
            }
            List<Object> types = rule.getJSONArray("srcBillTypes");
            if (types == null) {
                fallback = fallback == null ? rule : fallback;
            } else if (firstBill.containsProperty("billtype")
                    && types.stream().anyMatch(t -> DataStore.key(t).equals(DataStore.key(firstBill.get("billtype"))))) {
                return rule;
            }
        }
        if (fallback == null) {
            throw new KDBizException(String.format("没有从%s到%s的转换规则。", src, tgt));
        }
        return fallback;
    }

    /** Every rule file botp/*.json found in the class path's directories, by file name. */
    public static synchronized List<JSONObject> rules() {
        if (rules == null) {
            List<File> files = new ArrayList<>();
            try {
                Enumeration<URL> dirs = ConvertServiceHelper.class.getClassLoader().getResources("botp");
                for (URL url : Collections.list(dirs)) {
                    if ("file".equals(url.getProtocol())) {
                        File[] found = new File(url.toURI()).listFiles((d, n) -> n.endsWith(".json"));
                        files.addAll(Arrays.asList(found == null ? new File[0] : found));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            files.sort((a, b) -> a.getName().compareTo(b.getName()));
            List<JSONObject> loaded = new ArrayList<>();
            for (File f : files) {
                loaded.add(JSON.parseObject(MetadataServiceHelper.readText("botp/" + f.getName()), Feature.OrderedField));
            }
            rules = loaded;
        }
        return rules;
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className, Class<T> base) {
        if (className == null) {
            return null;
        }
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
