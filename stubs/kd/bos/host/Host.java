// Stand-in for the host platform: the entry points that open forms and lists the way the host does.
// A form's plug-ins are the class names under "plugins" in its metadata; a list layout is under "lists".<key>.
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.MetadataServiceHelper;

public final class Host {
    private Host() {
    }

    static DynamicObjectType type(String entity) {
        return MetadataServiceHelper.getDataEntityType(entity);
    }

    /** Opens a form (a ListShowParameter opens a list); custom params travel as JSON, as in the host. */
    public static FormView open(FormShowParameter p, FormView parent) {
        p.setCustomParams(JSON.parseObject(JSON.toJSONString(p.getCustomParams())));
        FormView view;
        if (p instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) p;
            JSONObject lists = type(lp.getBillFormId()).getMeta().getJSONObject("lists");
            if (lists == null || !lists.containsKey(lp.getFormId())) {
                throw new IllegalArgumentException("No list layout " + lp.getFormId() + " for " + lp.getBillFormId());
            }
            view = new ListView(lp, parent, lists.getJSONObject(lp.getFormId()));
        } else {
            JSONObject meta = type(p.getFormId()).getMeta();
            List<String> plugins = meta == null || !meta.containsKey("plugins") ? new ArrayList<>()
                    : meta.getJSONArray("plugins").toJavaList(String.class);
            view = new FormView(p, parent, p.getFormId(), plugins);
        }
        view.start();
        return view;
    }

    /** A new bill or form; params become its custom params. */
    public static FormView newForm(String formId, Map<String, Object> params) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParams(params);
        return open(p, null);
    }

    /** An existing bill, loaded from the store by primary key. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pk);
        return open(p, null);
    }

    /** The list layout listKey of an entity, with its custom params. */
    public static ListView openList(String entity, String listKey, Map<String, Object> params) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setFormId(listKey);
        p.setCustomParams(params);
        return (ListView) open(p, null);
    }
}
