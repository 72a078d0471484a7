// Host stand-in only: a plain form view that records what it shows (messages, forms opened, visibility, enablement).
package kd.bos.devhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Label;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;

public class DevFormView implements IFormView {
    private static final Map<String, IFormView> VIEWS = new LinkedHashMap<>();

    private FormShowParameter formShowParameter;
    private IDataModel model;
    private String entityId;
    private final FormViewPluginProxy plugins = new FormViewPluginProxy();
    private final Map<String, Object> controls = new LinkedHashMap<>();
    private final List<String> shown = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private Object returnedData;
    private boolean closed;
    private boolean refreshing;
    private List<String> boundColumns = new ArrayList<>();

    public DevFormView() {
        this(new FormShowParameter());
    }

    public DevFormView(FormShowParameter formShowParameter) {
        setFormShowParameter(formShowParameter);
    }

    // ---- set up by the runner ----

    public void setFormShowParameter(FormShowParameter formShowParameter) {
        synchronized (VIEWS) {
            if (this.formShowParameter != null) {
                VIEWS.remove(this.formShowParameter.getPageId());
            }
            this.formShowParameter = formShowParameter;
            VIEWS.put(formShowParameter.getPageId(), this);
        }
        getPageCache().put("FormShowParameter", formShowParameter.toJsonString());
    }

    public void setModel(IDataModel model) {
        this.model = model;
    }


    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void addPlugin(IFormPlugin plugin) {
        plugin.setView(this);
        plugins.getPlugIns().add(plugin);
    }

    public List<IFormPlugin> getPlugins() {
        return plugins.getPlugIns();
    }

    public void putControl(String key, Object control) {
        controls.put(key, control);
    }

    /** The open views, in the order they were opened. */
    public static List<DevFormView> openViews() {
        List<DevFormView> views = new ArrayList<>();
        synchronized (VIEWS) {
            for (IFormView v : VIEWS.values()) {
                if (v instanceof DevFormView) {
                    views.add((DevFormView) v);
                }
            }
        }
        return views;
    }

    /** Forgets every open view (between runs). */
    public static void clearViews() {
        synchronized (VIEWS) {
            VIEWS.clear();
        }
    }

    // ---- what the view showed ----

    /** Messages, notifications, confirms, forms, urls and operations, in the order shown. */
    public List<String> getShown() {
        return shown;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<ConfirmCallBackListener> getConfirms() {
        return confirms;
    }

    /** Visibility set per control key. */
    public Map<String, Boolean> getVisible() {
        return visible;
    }

    /** Enablement set per control key; per entry row as "key#row". */
    public Map<String, Boolean> getEnabled() {
        return enabled;
    }


    public boolean isClosed() {
        return closed;
    }

    // ---- IFormView ----

    @Override
    public void showErrorNotification(String message) {
        shown.add("error: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        shown.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        shown.add("success: " + message);
    }

    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    @Override
    public void showMessage(String message) {
        shown.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        shown.add("message: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        showConfirm(message, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener) {
        showConfirm(message, null, options, type, listener, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        showConfirm(message, detail, options, type, listener, buttonNames, null);
    }

    /** The custom value comes back to the plugin with the answer; the runner reads it from the listener. */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        String id = listener == null ? null : listener.getCallBackId();
        shown.add("confirm: " + message + (detail == null || detail.isEmpty() ? "" : " | " + detail)
                + (id == null ? "" : " [" + id + "]"));
        if (listener != null) {
            listener.setCustomValue(customValue);
            confirms.add(listener);
        }
    }

    @Override
    public void showOperationResult(OperationResult result) {
        shown.add("operation result: " + (result.isSuccess() ? "success" : "failed")
                + (result.getMessage() == null ? "" : " " + result.getMessage()));
    }

    /**
     * Loading masks are neither shown nor recorded in this stub, unlike the host view, which shows
     * them on the page.
     */
    @Override
    public void showLoading(LocaleString message) {
    }

    @Override
    public void showLoading(LocaleString message, int duration) {
    }

    @Override
    public void hideLoading() {
    }

    @Override
    public void hideLoading(boolean immediately) {
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
            parameter.setRootPageId(formShowParameter.getRootPageId());
        }
        shownForms.add(parameter);
        shown.add("form: " + parameter.getFormId() + " (" + parameter.getOpenStyle().getShowType() + ") "
                + parameter.getCustomParams());
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            // a list shows the stored rows of its bill form that its filters pass
            ListShowParameter list = (ListShowParameter) parameter;
            List<String> rows = new ArrayList<>();
            for (DynamicObject row : MemoryStore.load(list.getBillFormId(), list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
                rows.add(row.getPkValue() + (row.get("billno") == null ? "" : " " + row.get("billno")));
            }
            shown.add("list " + list.getBillFormId() + ": " + rows);
        }
        HostRunner.openShown(parameter);
    }

    @Override
    public void openUrl(String url) {
        shown.add("url: " + url);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + rowIndex, value);
        }
    }

    /**
     * Nothing is sent anywhere in this stub, unlike the host view, which pushes changed data and
     * controls to the page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    /** Records the control's changed metadata (e.g. a panel's text). */
    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(metadata);
    }

    /**
     * What the view shows besides its data, "KIND:KEY" to its text: visible and enabled as set, text (a label's text, a
     * field's caption, a control's text set in its metadata) and data (what a custom control was given).
     */
    public Map<String, String> getLooks() {
        Map<String, String> looks = new LinkedHashMap<>();
        visible.forEach((k, v) -> looks.put("visible:" + k, String.valueOf(v)));
        enabled.forEach((k, v) -> looks.put("enabled:" + k, String.valueOf(v)));
        controlMetadata.forEach((k, m) -> {
            if (m.get("text") != null) {
                looks.put("text:" + k, String.valueOf(m.get("text")));
            }
        });
        controls.forEach((k, c) -> {
            Object text = c instanceof Label ? ((Label) c).getText() : c instanceof TextEdit ? ((TextEdit) c).getCaption() : null;
            if (text != null) {
                looks.put("text:" + k, text.toString());
            } else if (c instanceof CustomControl && ((CustomControl) c).getData() != null) {
                looks.put("data:" + k, HostRunner.plainText(((CustomControl) c).getData()));
            }
        });
        return looks;
    }

    /** The metadata set per control key. */
    public Map<String, Map<String, Object>> getControlMetadata() {
        return controlMetadata;
    }

    @Override
    public void refresh() {
    }

    /** Closing a shown form calls back the plugin named in its close callback, with the data it returned (as the host does). */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        kd.bos.form.CloseCallBack callBack = formShowParameter.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof kd.bos.form.plugin.AbstractFormPlugin) {
            ((kd.bos.form.plugin.AbstractFormPlugin) callBack.getPlugin()).closedCallBack(
                    new kd.bos.form.events.ClosedCallBackEvent(this, callBack.getActionId(), returnedData));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
        shown.add("returned: " + data);
    }

    /**
     * Does nothing in this stub, unlike the host view, which sends the other view's pending
     * actions to the page.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /**
     * No client callback is ever raised back to the plugins in this stub, unlike the host, which
     * calls the plugins' clientCallBack after the page asks for it.
     */
    @Override
    public void addClientCallBack(String name) {
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
    }

    /**
     * Shows the operation as invoked ("operation: KEY"); the view carries none out but "refresh", which loads the form's
     * data again (a list binds again) as the host does; a refresh raised during its own events is not carried out again.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        shown.add("operation: " + operateKey);
        if ("refresh".equals(operateKey) && !refreshing) {
            refreshing = true;
            try {
                for (String line : HostRunner.refresh(this).split("\n")) {
                    if (!line.isEmpty()) {
                        shown.add(line);
                    }
                }
            } finally {
                refreshing = false;
            }
        } else if ("save".equals(operateKey) || HostRunner.declares(this, operateKey)) {
            String printed = HostRunner.operate(this, operateKey).trim();
            if (!printed.isEmpty()) {
                shown.add(printed);
            }
        }
        return new OperationResult();
    }

    /** The columns the list was last bound with (by the runner's "list"). */
    public List<String> getBoundColumns() {
        return boundColumns;
    }

    public void setBoundColumns(List<String> boundColumns) {
        this.boundColumns = new ArrayList<>(boundColumns);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return type.cast(plugins);
        }
        return type == IPageCache.class ? type.cast(getPageCache()) : null;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The open view of the parent page id. */
    @Override
    public IFormView getParentView() {
        String parentPageId = formShowParameter.getParentPageId();
        return parentPageId == null ? null : getView(parentPageId);
    }

    @Override
    public IFormView getView(String pageId) {
        synchronized (VIEWS) {
            return VIEWS.get(pageId);
        }
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public String getPageId() {
        return formShowParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId != null ? entityId : formShowParameter.getFormId();
    }

    @Override
    public IPageCache getPageCache() {
        return new PageCache(getPageId());
    }

    @Override
    public IDataModel getModel() {
        return model;
    }
}
