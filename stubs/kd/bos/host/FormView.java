// Stand-in for the host platform's API: an open form with its plug-ins, controls, view state and notifications.
// The public methods below the plug-in API are the host's user entry points (click, type a value, select rows,
// delete a row, run an operation) that the example and tests act through.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    static final Set<String> STORE_OPS = new HashSet<>(Arrays.asList("save", "submit", "savedraft", "audit", "unaudit", "delete"));
    private static int pageSeq;

    protected final FormShowParameter param;
    protected final FormView parent;
    protected final String entity;
    protected final DynamicObjectType type;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected FormModel model;
    private final String pageId = "page" + (++pageSeq);
    private final JSONObject controlKinds;
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private final Set<String> mustInput = new HashSet<>();
    private final Map<String, List<Object>> listeners = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, String> cache = new HashMap<>();
    private FormView child;
    private Object returnData;
    private boolean closed;
    private boolean cancelled;

    protected FormView(FormShowParameter param, FormView parent, String entity, List<String> pluginClasses) {
        this.param = param;
        this.parent = parent;
        this.entity = entity;
        this.type = Host.type(entity);
        JSONObject meta = type.getMeta() == null ? new JSONObject() : type.getMeta();
        this.controlKinds = meta.containsKey("controls") ? meta.getJSONObject("controls") : new JSONObject();
        param.setPageId(pageId);
        for (String cls : pluginClasses) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + cls, e);
            }
        }
    }

    /** Fires an event to every plug-in of the form, in their order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    public void listen(String kind, String key, Object listener) {
        List<Object> l = listeners.computeIfAbsent(kind + ":" + key, k -> new ArrayList<>());
        if (!l.contains(listener)) {
            l.add(listener);
        }
    }

    private List<Object> listeners(String kind, String key) {
        return new ArrayList<>(listeners.getOrDefault(kind + ":" + key, new ArrayList<>()));
    }

    /** Opening as the host does: preOpenForm (may cancel), initialize, registerListener, data, bind. */
    void start() {
        kd.bos.form.events.PreOpenFormEventArgs pre = new kd.bos.form.events.PreOpenFormEventArgs(this, param);
        fire(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            cancelled = true;
            String msg = pre.getCancelMessage() == null ? "" : pre.getCancelMessage();
            notifications.add(msg);
            if (parent != null) {
                parent.notifications.add(msg);
            }
            return;
        }
        fire(AbstractFormPlugin::initialize);
        EventObject e = new EventObject(this);
        fire(p -> p.registerListener(e));
        loadData(e);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    protected void loadData(EventObject e) {
        model = new FormModel(this, type);
        Object pk = param instanceof kd.bos.bill.BillShowParameter ? ((kd.bos.bill.BillShowParameter) param).getPkId() : null;
        if (pk != null) {
            DynamicObject d = kd.bos.orm.DataStore.get(entity, pk);
            if (d == null) {
                throw new KDBizException("No " + entity + " with id " + pk);
            }
            model.setData(d);
            fire(p -> p.afterLoadData(e));
        } else {
            DynamicObject d = (DynamicObject) type.createInstance();
            for (kd.bos.dataentity.metadata.IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty dp = (DynamicProperty) ip;
                if ("basedata".equals(dp.getKind()) && dp.getDefault() != null) {
                    d.set(dp.getName(), kd.bos.orm.DataStore.get(dp.getRefEntity(), dp.getDefault()));
                }
            }
            model.setData(d);
            fire(p -> p.afterCreateNewData(e));
        }
    }

    // ---- the plug-in API ----
    @Override public String getPageId() { return pageId; }
    @Override public IDataModel getModel() { return model; }
    @Override public FormShowParameter getFormShowParameter() { return param; }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            String kind = controlKinds.getString(key);
            DynamicProperty p = model == null ? null : model.property(key);
            if (kind == null && p != null) {
                kind = "entry".equals(p.getKind()) ? "entrygrid" : "basedata".equals(p.getKind()) ? "basedata" : "text".equals(p.getKind()) ? "text" : "field";
            }
            c = "entrygrid".equals(kind) ? new EntryGrid(key, this) : "label".equals(kind) ? new Label(key, this)
                    : "search".equals(kind) ? new Search(key, this) : "text".equals(kind) ? new TextEdit(key, this)
                    : "basedata".equals(kind) ? new BasedataEdit(key, this) : "field".equals(kind) ? new FieldEdit(key, this)
                    : new Control(key, this);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enable.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enable.put(k + "#" + row, value);
        }
    }

    @Override
    public void setMustInput(String key, boolean must) {
        if (must) {
            mustInput.add(key);
        } else {
            mustInput.remove(key);
        }
    }

    @Override public boolean isMustInput(String key) { return mustInput.contains(key); }
    /**
     * showTipNotification and showMessage only add the text to a list that lastNotification reads
     * back. In the platform, both show the message to the user on the client.
     */
    @Override public void showTipNotification(String msg) { notifications.add(msg); }
    @Override public void showMessage(String msg) { notifications.add(msg); }
    @Override public void showForm(FormShowParameter parameter) { child = Host.open(parameter, this); }
    @Override public void returnDataToParent(Object data) { returnData = data; }
    /**
     * These three do nothing in this stub: updateView and updateControlMetadata ignore their
     * arguments. In the platform, updateView pushes the model's values to the client page, and
     * updateControlMetadata changes the named control's metadata there.
     */
    @Override public void updateView() { }
    @Override public void updateView(String key) { }
    @Override public void updateControlMetadata(String key, Map<String, Object> meta) { }
    @Override public IPageCache getPageCache() { return pageCache; }

    private final IPageCache pageCache = new IPageCache() {
        @Override public String get(String key) { return cache.get(key); }
        @Override public void put(String key, String value) { cache.put(key, value); }
        @Override public void remove(String key) { cache.remove(key); }
    };

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null && cb != null) {
            ClosedCallBackEvent ce = new ClosedCallBackEvent(parent, cb.getActionId(), returnData);
            parent.fire(p -> {
                if (cb.getClassName() == null || cb.getClassName().equals(p.getClass().getName())) {
                    p.closedCallBack(ce);
                }
            });
        }
    }

    /** Runs an operation as its toolbar button does: beforeDoOperation (may cancel), the op, afterDoOperation. */
    @Override
    public boolean invokeOperation(String operateKey) {
        AbstractOperate op = new AbstractOperate(operateKey, this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        boolean ok = true;
        if (STORE_OPS.contains(operateKey)) {
            try {
                doOperation(operateKey);
            } catch (KDBizException ex) {
                ok = false;
                notifications.add(ex.getMessage());
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, ok);
        fire(p -> p.afterDoOperation(after));
        return ok;
    }

    protected void doOperation(String operateKey) {
        DynamicObject bill = model.getDataEntity(true);
        OperationServiceHelper.executeOperate(operateKey, entity, new DynamicObject[] {bill});
        DynamicObject stored = "delete".equals(operateKey) ? null : kd.bos.orm.DataStore.get(entity, bill.getPkValue());
        if (stored != null) {
            model.setData(stored);
        }
    }

    // ---- the host's user entry points ----
    /** The user clicks a button (or a field's button): its click listeners get click(). */
    public void click(String key) {
        Control c = getControl(key);
        EventObject e = new EventObject(c);
        for (Object l : listeners("click", key)) {
            ((ClickListener) l).click(e);
        }
    }

    /** The user types a value: beforeFieldPostBack (may cancel), then the model, which fires propertyChanged. */
    public boolean setValue(String key, Object value) { return setValue(key, value, -2); }

    public boolean setValue(String key, Object value, int row) {
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(getControl(key), key, value, row);
        fire(p -> p.beforeFieldPostBack(e));
        if (e.isCancel()) {
            return false;
        }
        if (row == -2) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
        return true;
    }

    /** The user selects grid rows (the first becomes the current row). */
    public void selectRows(String entryKey, int... rows) {
        ((EntryGrid) getControl(entryKey)).selectRows(rows);
        if (rows.length > 0) {
            model.setEntryCurrentRowIndex(entryKey, rows[0]);
        }
    }

    public void doubleClickRow(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        RowClickEvent e = new RowClickEvent(getControl(entryKey), row);
        for (Object l : listeners("row", entryKey)) {
            ((RowClickEventListener) l).entryRowDoubleClick(e);
        }
    }

    /** The user deletes an entry row (a sub-entry row of the current parent row); afterDeleteRow fires. */
    public void deleteRow(String entryKey, int row) {
        model.getEntryEntity(entryKey).remove(row);
        model.setEntryCurrentRowIndex(entryKey, Math.min(row, model.getEntryRowCount(entryKey) - 1));
        AfterDeleteRowEventArgs e = new AfterDeleteRowEventArgs(model.property(entryKey), new int[] {row});
        fire(p -> p.afterDeleteRow(e));
    }

    /** The user presses enter in a search box. */
    public void search(String key, String text) {
        SearchEnterEvent e = new SearchEnterEvent(getControl(key), text);
        for (Object l : listeners("search", key)) {
            ((SearchEnterListener) l).search(e);
        }
    }

    public String lastNotification() { return notifications.isEmpty() ? null : notifications.get(notifications.size() - 1); }
    public boolean isVisible(String key) { return visible.getOrDefault(key, Boolean.TRUE); }
    public boolean isEnabled(String key) { return enable.getOrDefault(key, Boolean.TRUE); }
    public boolean isEnabled(String key, int row) { return enable.getOrDefault(key + "#" + row, isEnabled(key)); }
    /** The form this one opened last (null when none, or when its opening was cancelled). */
    public FormView getChild() { return child; }
    public Object getReturnData() { return returnData; }
    public boolean isClosed() { return closed; }
    public boolean isCancelled() { return cancelled; }
    public String getEntity() { return entity; }
}
