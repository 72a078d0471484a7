// Host stand-in only: the start; loads a JSON data file into the store and carries out the host's part for the actions on its command line.
package kd.bos.devhost;

// It prints what the view showed and what was saved or deleted. Usage: HostRunner data.json ACTION... (see README.md for the actions).

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.ValueFilter;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.exception.KDBizException;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.report.ReportList;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Drives form, operation, report, import and task plugin classes through a sequence of actions
 * taken from the command line or from act(), after the constructor has emptied MemoryStore and
 * loaded the data file into it. Each action builds its event arguments and raises the matching
 * callbacks on every plugin of the current view in turn. What a form does comes from its JSON
 * description under /forms/ on the classpath: its plugins, controls, fields, entries, defaults and
 * operations. All output goes into one StringBuilder. After every action, printShown adds what
 * each open view showed, the field, row and look values that changed since that page was last
 * printed (kept per page id in printedViews), and the store's recorded changes, then clears them.
 * The static helpers openShown, refresh and operate, through on(), build a separate runner over an
 * already open view, so it shares the store and the open views but keeps its own output and
 * printed state.
 */
public final class HostRunner {
    private final StringBuilder out = new StringBuilder();
    private DevFormView view;
    private JSONObject form;
    private final Map<String, Map<String, String>> printedViews = new HashMap<>();
    /** A report's filter panel: the values chosen per field, and the filter of its last search. */
    private final Map<String, List<String>> panel = new LinkedHashMap<>();
    private ReportQueryParam searched;

    /** Runs the actions after the data file (args[0], or "-" for none) on a fresh store and prints what they showed. */
    public static void main(String[] args) throws Exception {
        HostRunner runner = new HostRunner(args.length > 0 && !"-".equals(args[0]) ? args[0] : null);
        try {
            runner.run(args);
        } finally {
            // what was shown up to an exception that escapes an action prints before the exception
            System.out.print(runner.out);
        }
    }

    private void run(String... args) throws Exception {
        List<String> rest = new ArrayList<>(Arrays.asList(args).subList(Math.min(1, args.length), args.length));
        while (!rest.isEmpty()) {
            String action = rest.remove(0);
            List<String> words = new ArrayList<>();
            while (!rest.isEmpty() && !isAction(rest.get(0))) {
                words.add(rest.remove(0));
            }
            act(action, words.toArray(new String[0]));
        }
    }

    /** A fresh store and database loaded from the data file (none if null); tests drive the runner through act(). */
    public HostRunner(String dataFile) throws IOException {
        MemoryStore.clear();
        DevFormView.clearViews();
        if (dataFile != null) {
            DataFile.load(dataFile);
        }
        MemoryStore.changes().clear();
    }

    /** Carries out one action and returns what it printed. */
    public String act(String action, String... words) throws Exception {
        int start = out.length();
        out.append("> ").append(action).append(' ').append(String.join(" ", words)).append('\n');
        try {
            act(action, Arrays.asList(words));
        } catch (KDBizException e) {
            // a business exception of a plugin reaches the user as the host shows it: a message, and the page stays open
            out.append("exception: ").append(e.getMessage()).append('\n');
        } finally {
            // the progress forms of jobs dispatched during the action close after it, even when it ended in an exception
            kd.bos.schedule.form.JobForm.closeDispatched();
            // also what the view showed before an exception that escapes the action
            printShown();
        }
        return out.substring(start);
    }

    private static boolean isAction(String word) {
        return Arrays.asList("open", "view", "set", "click", "item", "do", "confirm", "closed", "op", "task", "import", "upgrade", "call", "report", "select", "cell")
                .contains(word) || HostEvents.ACTIONS.contains(word);
    }

    private void act(String action, List<String> w) throws Exception {
        switch (action) {
            case "open":
                // a new form has its own filter panel
                panel.clear();
                searched = null;
                open(w.get(0), typed(params(w.subList(1, w.size()))));
                break;
            case "view":
                // the next actions go to the form last shown (opened) with this id, e.g. a popup a plugin showed
                view = openView(w.get(0));
                form = description(w.get(0));
                break;
            case "set":
                // a field the description's "fields" call "text" (e.g. a combo of digits) keeps the text as given, "date" takes a date,
                // "boolean" (a check box) true or false
                JSONObject types = form.getJSONObject("fields");
                String type = types == null ? null : types.getString(w.get(0));
                Object given = "text".equals(type) ? w.get(1) : "date".equals(type) ? MemoryStore.toDate(w.get(1))
                        : "boolean".equals(type) ? Boolean.valueOf(w.get(1)) : ids(w.get(1), "mulbasedata".equals(type));
                if (w.size() > 2) {
                    // the edited cell's row becomes its entry's current row first, as in the grid
                    if (view.getModel() instanceof DevDataModel) {
                        ((DevDataModel) view.getModel()).focus(w.get(0), Integer.parseInt(w.get(2)));
                    }
                    view.getModel().setValue(w.get(0), given, Integer.parseInt(w.get(2)));
                } else {
                    // a head field (an entry field without a row goes to its entry's current row)
                    view.getModel().setValue(w.get(0), given);
                }
                break;
            case "click":
                // beforeClick first, as the host raises it; a cancel stops the click
                Object clicked = HostEvents.control(view, w.get(0));
                BeforeClickEvent beforeClick = new BeforeClickEvent(clicked);
                raise(p -> p.beforeClick(beforeClick));
                if (beforeClick.isCancel()) {
                    out.append("click ").append(w.get(0)).append(" cancelled\n");
                    break;
                }
                EventObject click = new EventObject(clicked);
                raise(p -> p.click(click));
                break;
            case "item":
                // beforeItemClick first, as the host raises it; a cancel stops the click
                Object item = HostEvents.control(view, w.get(0));
                BeforeItemClickEvent beforeItem = new BeforeItemClickEvent(item, w.get(0));
                raise(p -> p.beforeItemClick(beforeItem));
                if (beforeItem.isCancel()) {
                    out.append("item ").append(w.get(0)).append(" cancelled\n");
                    break;
                }
                ItemClickEvent itemClick = new ItemClickEvent(item, w.get(0));
                raise(p -> p.itemClick(itemClick));
                break;
            case "do":
                operate(w.get(0));
                break;
            case "confirm":
                MessageBoxClosedEvent answer = new MessageBoxClosedEvent(view, w.get(0), MessageBoxResult.valueOf(w.get(1)),
                        w.size() > 2 ? w.get(2) : null);
                raise(p -> p.confirmCallBack(answer));
                break;
            case "closed":
                if (w.size() == 1 && form != null && !form.containsKey("plugins") && view.getFormShowParameter().getCloseCallBack() != null
                        && w.get(0).equals(view.getFormShowParameter().getCloseCallBack().getActionId())) {
                    // a dialog with no plugins of its own closes returning what it was given with the values of its fields
                    Map<String, Object> returned = new LinkedHashMap<>(view.getFormShowParameter().getCustomParams());
                    for (String key : form.getJSONObject("fields").keySet()) {
                        if (view.getModel().getValue(key) != null) {
                            returned.put(key, view.getModel().getValue(key));
                        }
                    }
                    view.returnDataToParent(returned);
                    view.close();
                    break;
                }
                ClosedCallBackEvent closed = new ClosedCallBackEvent(view, w.get(0), w.size() > 1 ? returned(w.get(1)) : null);
                raise(p -> p.closedCallBack(closed));
                break;
            case "report":
                report(w.isEmpty() ? null : w.get(0), searched != null ? searched : new ReportQueryParam());
                break;
            case "select":
                if (view.getControl(w.get(0)) instanceof BillList) {
                    // the user ticks rows of a list: given by their primary keys
                    ListSelectedRowCollection picked = new ListSelectedRowCollection();
                    for (String pk : w.subList(1, w.size())) {
                        picked.add(new ListSelectedRow(MemoryStore.key(pk)));
                    }
                    ((BillList) view.getControl(w.get(0))).setSelectedRows(picked);
                    break;
                }
                // the user ticks rows of a grid (report lists number their rows from 1)
                int[] rows = new int[w.size() - 1];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = Integer.parseInt(w.get(i + 1));
                }
                ((EntryGrid) view.getControl(w.get(0))).getEntryState().setSelectedRows(rows);
                if (rows.length > 0) {
                    // the row clicked (the last one given) becomes the focused row
                    ((EntryGrid) view.getControl(w.get(0))).getEntryState().setFocusRow(rows[rows.length - 1]);
                }
                break;
            case "op":
                operation(w.get(0), w.get(1), w.get(2), w.subList(3, w.size()));
                break;
            case "import":
                importBills(w.get(0), w.get(1), w.get(2));
                break;
            case "task":
                if (kd.taxc.bdtaxr.common.executor.Task.class.isAssignableFrom(Class.forName(w.get(0)))) {
                    partTask(w.get(0), w.subList(1, w.size()));
                    break;
                }
                int logged = LogFactory.infoLines().size();
                AbstractTask task = (AbstractTask) Class.forName(w.get(0)).getDeclaredConstructor().newInstance();
                Map<String, Object> taskParams = new HashMap<>(params(w.subList(1, w.size())));
                // a list the dispatching form hands over, given as a JSON array (whole numbers as Long); the rest as text
                taskParams.replaceAll((k, v) -> v.toString().startsWith("[") ? longs(JSON.parse(v.toString(), Feature.OrderedField)) : v);
                task.execute(RequestContext.get(), taskParams);
                if (task.getCustomData() != null) {
                    out.append("task result: ").append(JSON.toJSONString(plain(task.getCustomData()), DATES)).append('\n');
                }
                // what the task logged while it ran
                LogFactory.infoLines().subList(Math.min(logged, LogFactory.infoLines().size()), LogFactory.infoLines().size())
                        .forEach(line -> out.append("log: ").append(line).append('\n'));
                break;
            case "upgrade":
                IUpgradeService upgrade = (IUpgradeService) Class.forName(w.get(0)).getDeclaredConstructor().newInstance();
                UpgradeResult result = w.size() > 1 && "after".equals(w.get(1))
                        ? upgrade.afterExecuteSqlWithResult(null, null, null, null)
                        : upgrade.beforeExecuteSqlWithResult(null, null, null, null);
                out.append("upgrade: success=").append(result.isSuccess()).append(' ').append(result.getLog()).append('\n');
                break;
            case "call":
                call(w.get(0), w.subList(1, w.size()));
                break;
            case "cell":
                cell(w.get(0), w.get(1));
                break;
            case "filter":
                if (view.getPlugins().stream().anyMatch(p -> p instanceof kd.bos.report.plugin.AbstractReportFormPlugin)) {
                    search(w.get(0), w.subList(1, w.size()));
                    break;
                }
                out.append(HostEvents.act(view, action, w));
                break;
            case "importdata":
            case "link": case "tab": case "node": case "expand": case "menu": case "f7": case "filterf7": case "list": case "bind": case "rows": case "callback": case "custom": case "fetch":
                out.append(HostEvents.act(view, action, w));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** Opens a form from its description (src/main/resources/forms/FORMID.json) and raises its opening events. */
    public void open(String formId, Map<String, Object> params) throws Exception {
        form = description(formId);
        // a bill form ("bill": true in its description) is shown with the bill's parameters
        // a list form ("list": true) with the list's parameters
        FormShowParameter parameter = form.getBooleanValue("bill") ? new BillShowParameter()
                : form.getBooleanValue("list") ? new ListShowParameter() : new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(new HashMap<>(params));
        open(parameter);
    }

    /** A form shown by a view opens as a child view with its plugins when it has a description (as the host opens shown forms). */
    static void openShown(FormShowParameter parameter) {
        JSONObject described = describedOrNull(parameter.getFormId());
        if (described == null) {
            return;
        }
        try {
            // the parameters reach the new page serialized: a date arrives as text ("yyyy-MM-dd", with the time when not midnight)
            if (parameter.getCustomParams().values().stream().anyMatch(v -> v instanceof Date)) {
                Map<String, Object> sent = new LinkedHashMap<>(parameter.getCustomParams());
                sent.replaceAll((k, v) -> v instanceof Date ? dateText((Date) v) : v);
                parameter.setCustomParams(sent);
            }
            HostRunner child = new HostRunner();
            child.form = described;
            child.open(parameter);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private HostRunner() {
    }

    private void open(FormShowParameter parameter) throws Exception {
        String formId = parameter.getFormId();
        if (parameter.getAppId() == null && form.getString("appid") != null) {
            // the app the form belongs to ("appid" in its description)
            parameter.setAppId(form.getString("appid"));
        }
        String entity = form.getString("entity") == null ? formId : form.getString("entity");
        if (form.getBooleanValue("list")) {
            // a list form ("list": true) shows the rows of its entity in a list view
            ListView list = new ListView();
            list.setFormShowParameter(parameter);
            list.setBillFormId(entity);
            view = list;
        } else {
            view = new DevFormView(parameter);
        }
        view.setEntityId(entity);
        Object pkId = pkId(parameter);
        DevDataModel model = newModel(entity, pkId);
        JSONObject controls = form.getJSONObject("controls");
        if (controls != null) {
            for (String key : controls.keySet()) {
                // a control is its type, or {"type": ..., "prop": "value"} for what its metadata presets (e.g. currentTab)
                JSONObject spec = controls.get(key) instanceof JSONObject ? controls.getJSONObject(key) : null;
                Control control = (Control) Class.forName(spec == null ? controls.getString(key) : spec.getString("type"))
                        .getDeclaredConstructor().newInstance();
                if (spec != null) {
                    for (String prop : spec.keySet()) {
                        if (!"type".equals(prop)) {
                            control.getClass().getMethod("set" + Character.toUpperCase(prop.charAt(0)) + prop.substring(1),
                                    String.class).invoke(control, spec.getString(prop));
                        }
                    }
                }
                control.setKey(key);
                control.setView(view);
                if (control instanceof BillList) {
                    ((BillList) control).setEntityId(entity);
                }
                view.putControl(key, control);
            }
        }
        for (Object name : form.containsKey("plugins") ? form.getJSONArray("plugins") : new JSONArray()) {
            view.addPlugin((IFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance());
        }
        EventObject e = new EventObject(view);
        raise(AbstractFormPlugin::initialize);
        raise(p -> p.registerListener(e));
        load(model, pkId);
    }

    /** A bill's stored row to open: "pkid=N" among its parameters, or the primary key it is shown with. */
    private static Object pkId(FormShowParameter parameter) {
        Object pkId = parameter.getCustomParams().get("pkid");
        return pkId == null && parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : pkId;
    }

    /** The view's new data model with the description's fields, holding the stored row pkId (if any), its changes going to the plugins. */
    private DevDataModel newModel(String entity, Object pkId) {
        FormShowParameter parameter = view.getFormShowParameter();
        DevDataModel model = new DevDataModel(entity);
        view.setModel(model);
        JSONObject fields = form.getJSONObject("fields");
        if (fields != null) {
            // a field's type where the code needs it: "basedata" holds the stored row of the id set, "mulbasedata" a row
            // per id set (as fbasedataid), any other
            // (e.g. "ruleid": "long") the value itself
            for (String key : fields.keySet()) {
                if (fields.get(key) instanceof JSONObject && fields.getJSONObject(key).containsKey("combo")) {
                    MemoryStore.type(entity).declare(combo(key, fields.getJSONObject(key)));
                    model.putPlainField(key);
                } else if ("basedata".equals(fields.getString(key))) {
                    model.putReferenceField(key);
                } else if ("multilang".equals(fields.getString(key))) {
                    model.putLocaleField(key);
                } else if (!"mulbasedata".equals(fields.getString(key))) {
                    model.putPlainField(key);
                }
            }
        }
        JSONObject entries = form.getJSONObject("entries");
        if (entries != null) {
            // an entry's columns ("entries": {"ENTRY": ["field", ...]}), held as plain values on its rows
            for (String entry : entries.keySet()) {
                // the entry is a property of the entity before any row has rows of it, as in the host's metadata
                MemoryStore.type(entity).learn(entry, new DynamicObjectCollection());
                for (Object column : entries.getJSONArray(entry)) {
                    MemoryStore.type(entity).entryType(entry).learn(column.toString(), null);
                    model.putPlainField(column.toString());
                }
            }
        }
        // "pkid=N" (or a bill shown with its primary key) opens the stored row N for editing (its data is loaded instead of created)
        if (pkId != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(MemoryStore.key(pkId), entity);
            if (fields != null && stored != null) {
                // date fields of the stored row (given as text in the data file) hold dates
                for (String key : fields.keySet()) {
                    if ("date".equals(fields.getString(key)) && stored.get(key) instanceof String) {
                        stored.set(key, MemoryStore.toDate(stored.get(key)));
                    }
                }
            }
            model.setDataEntity(stored);
            parameter.setStatus(OperationStatus.EDIT);
            if (parameter instanceof BillShowParameter) {
                ((BillShowParameter) parameter).setPkId(MemoryStore.key(pkId));
            }
        }
        Set<String> changing = new HashSet<>();
        DevFormView owner = view;
        model.setChangeListener((key, change) -> {
            // a field set again while its own change is being handled keeps the value without a new event (no endless loop)
            if (!changing.add(key)) {
                return;
            }
            try {
                // the field's property of the changed row's type: its parent names the entry of an entry field
                DynamicObject row = change.getDataEntity();
                DynamicProperty property = row == null || row.getDataEntityType() == null ? null
                        : row.getDataEntityType().getProperty(key);
                PropertyChangedArgs args = new PropertyChangedArgs(property == null ? new DynamicProperty(key) : property,
                        new ChangeData[]{change});
                raise(owner, p -> p.propertyChanged(args));
            } finally {
                changing.remove(key);
            }
        });
        return model;
    }

    /** The form's data events on its model, as the host raises them when it loads the form's data (on opening, and again on a refresh). */
    private void load(DevDataModel model, Object pkId) {
        EventObject e = new EventObject(view);
        model.beginInit();
        JSONObject defaults = form.getJSONObject("defaults");
        if (pkId == null && defaults != null) {
            // new data takes the defaults its fields have in the form's metadata ("today": the current date)
            for (String key : defaults.keySet()) {
                String text = defaults.getString(key);
                model.setValue(key, "today".equals(text) ? MemoryStore.toDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()))
                        : defaults.get(key) instanceof Boolean ? defaults.get(key) : value(text));
            }
        }
        if (pkId != null) {
            raise(p -> p.afterLoadData(e));
        } else {
            raise(p -> p.afterCreateNewData(e));
        }
        model.endInit();
        raise(p -> p.beforeBindData(e));
        raise(p -> p.afterBindData(e));
    }

    /**
     * The host's refresh of an open view: a form's data is loaded again (a new data model, its loading events raised
     * again); a list is bound again (with the columns it was last bound with). Returns what the list printed.
     */
    static String refresh(DevFormView target) {
        try {
            if (target instanceof ListView) {
                return HostEvents.act(target, "list", target.getBoundColumns());
            }
            HostRunner runner = on(target);
            if (runner == null) {
                return "";
            }
            Object pkId = pkId(target.getFormShowParameter());
            runner.load(runner.newModel(target.getEntityId(), pkId), pkId);
            return "";
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An operation a plugin invokes on an open form ("save" stores its data, as the host does); returns what it printed. */
    static String operate(DevFormView target, String key) {
        HostRunner runner = on(target);
        if (runner == null) {
            return "";
        }
        runner.operate(key);
        return runner.out.toString();
    }

    /** Whether the form's description lists the operation: one a plugin invokes runs as `do` runs it (e.g. a new entry row). */
    static boolean declares(DevFormView target, String key) {
        JSONObject described = describedOrNull(target.getFormShowParameter().getFormId());
        return described != null && described.getJSONObject("operations") != null && described.getJSONObject("operations").containsKey(key);
    }

    /** A runner acting on an open view, with its form's description (null when the form has none). */
    private static HostRunner on(DevFormView target) {
        JSONObject described = describedOrNull(target.getFormShowParameter().getFormId());
        if (described == null) {
            return null;
        }
        HostRunner runner = new HostRunner();
        runner.view = target;
        runner.form = described;
        return runner;
    }

    /** Raises one event on each plugin of the view in turn, as the host does. */
    private void raise(Consumer<AbstractFormPlugin> event) {
        raise(view, event);
    }

    /** The event on each plugin of that view (a model's change goes to its own form's plugins). */
    private static void raise(DevFormView target, Consumer<AbstractFormPlugin> event) {
        for (IFormPlugin p : target.getPlugins()) {
            event.accept((AbstractFormPlugin) p);
        }
    }

    /**
     * Shows the report's rows in the form's report lists: what its data plugin (description "query") returns for the
     * filter, or, where the report's query is not in this project, the stored rows of the entity named. Columns the
     * description's "fields" call "basedata" show the stored row of their id.
     */
    public void report(String entity, ReportQueryParam param) throws Exception {
        Set<String> basedata = new HashSet<>();
        JSONObject fields = form.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((k, v) -> {
                if ("basedata".equals(v)) {
                    basedata.add(k);
                }
            });
        }
        DevReportListModel rows;
        if (entity == null) {
            AbstractReportListDataPlugin query = (AbstractReportListDataPlugin) Class.forName(form.getString("query"))
                    .getDeclaredConstructor().newInstance();
            rows = DevReportListModel.of(query.query(param, null), basedata);
        } else {
            rows = new DevReportListModel(MemoryStore.load(entity, null));
        }
        for (String key : form.getJSONObject("controls").keySet()) {
            Object control = view.getControl(key);
            if (control instanceof ReportList) {
                ((ReportList) control).setReportModel(rows);
                ((ReportList) control).clearEntryState();
            }
        }
        out.append("report rows: ").append(rows.getRowCount()).append('\n');
        for (int i = 1; i <= rows.getRowCount(); i++) {
            out.append("row ").append(i).append(": ").append(shownValues(rows.getRowData(i)).entrySet().stream()
                    .map(Object::toString).collect(java.util.stream.Collectors.joining(", "))).append('\n');
        }
    }

    /**
     * A cell of the template page (the current view) edited: the page keeps what was entered in its page cache as
     * "declareData": {"data": {KEY: VALUE}, "dynRowList": [...]}, and its cells' values as the formula cache's data
     * result. A key ENTITY#N#LINE#FIELD is row N (from 1) of the page's dynamic rows of ENTITY: FIELD is set on that
     * row (added when new) and the cell is ENTITYN#LINE#FIELD.
     */
    private void cell(String key, String value) {
        JSONObject entered = view.getPageCache().get("declareData") == null ? new JSONObject(true)
                : JSON.parseObject(view.getPageCache().get("declareData"), Feature.OrderedField);
        JSONObject data = entered.containsKey("data") ? entered.getJSONObject("data") : new JSONObject(true);
        JSONArray dynRows = entered.containsKey("dynRowList") ? entered.getJSONArray("dynRowList") : new JSONArray();
        String[] parts = key.split("#");
        if (parts.length == 4) {
            JSONObject group = null;
            for (Object g : dynRows) {
                if (parts[0].equals(((JSONObject) g).getString("dynRowKey"))) {
                    group = (JSONObject) g;
                }
            }
            if (group == null) {
                group = new JSONObject(true);
                group.put("dynRowKey", parts[0]);
                group.put("rowList", new JSONArray());
                dynRows.add(group);
            }
            JSONArray rows = group.getJSONArray("rowList");
            int row = Integer.parseInt(parts[1]);
            while (rows.size() < row) {
                rows.add(new JSONObject(true));
            }
            rows.getJSONObject(row - 1).put(parts[3], value);
            key = parts[0] + parts[1] + "#" + parts[2] + "#" + parts[3];
        }
        data.put(key, value);
        entered.put("dynRowList", dynRows);
        entered.put("data", data);
        view.getPageCache().put("declareData", entered.toJSONString());
        // the page's cell values, where the report page keeps them
        kd.bos.form.IPageCache cells = kd.taxc.bdtaxr.formplugin.taxdeclare.DeclareOldPlugin.cellCache(view);
        Map<String, String> values = kd.taxc.bdtaxr.common.formula.cache.CacheUtils.getInstance().getDataResult(cells);
        values.put(key, value);
        kd.taxc.bdtaxr.common.formula.cache.CacheUtils.getInstance().setDataAndOrginalResult(cells, values);
    }

    /**
     * A report's filter panel searched, FIELD given the values (none: left empty): filterContainerSearchClick with the
     * fields chosen so far (a field left empty filters as QEmptyValue and is not among the values searched); the next
     * report runs with this filter.
     */
    private void search(String field, List<String> values) {
        panel.put(field, values);
        searched = new ReportQueryParam();
        List<Map<String, List<Object>>> conditions = new ArrayList<>();
        panel.forEach((name, chosen) -> {
            Object value = chosen.isEmpty() ? kd.bos.orm.query.QEmptyValue.value : chosen.size() == 1 ? value(chosen.get(0))
                    : chosen.stream().map(HostRunner::value).toArray();
            String cp = chosen.size() > 1 ? "in" : "=";
            searched.getFilter().getFilterItems().add(new kd.bos.entity.report.FilterItemInfo(name, cp, value));
            searched.getFilter().getQFilters().add(new kd.bos.orm.query.QFilter(name, cp, value));
            if (!chosen.isEmpty()) {
                Map<String, List<Object>> condition = new LinkedHashMap<>();
                condition.put("FieldName", Collections.singletonList(name));
                condition.put("Value", new ArrayList<>(chosen));
                conditions.add(condition);
            }
        });
        Map<String, List<Map<String, List<Object>>>> filterValues = new HashMap<>();
        if (!conditions.isEmpty()) {
            filterValues.put("customfilter", conditions);
        }
        kd.bos.entity.filter.FilterParameter parameter = new kd.bos.entity.filter.FilterParameter();
        parameter.getQFilters().addAll(searched.getFilter().getQFilters());
        kd.bos.form.events.FilterContainerSearchClickArgs args = new kd.bos.form.events.FilterContainerSearchClickArgs(
                new kd.bos.form.control.events.SearchClickEvent(view, filterValues), parameter);
        for (IFormPlugin p : view.getPlugins()) {
            if (p instanceof kd.bos.report.plugin.AbstractReportFormPlugin) {
                ((kd.bos.report.plugin.AbstractReportFormPlugin) p).filterContainerSearchClick(args);
            }
        }
    }

    public DevFormView getView() {
        return view;
    }

    /** The open view of the form last shown with this id (the current view's own form included). */
    public static DevFormView openView(String formId) {
        DevFormView found = null;
        for (DevFormView v : DevFormView.openViews()) {
            if (formId.equals(v.getFormShowParameter().getFormId())) {
                found = v;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("no open form " + formId);
        }
        return found;
    }

    /**
     * A combo field of a description, as its metadata lists its items: {"combo": ["value", ...]} (each value its own
     * name) or {"combo": {"value": "name", ...}}.
     */
    private static ComboProp combo(String key, JSONObject spec) {
        ComboProp combo = new ComboProp(key);
        Object items = spec.get("combo");
        Map<String, Object> named = new LinkedHashMap<>();
        if (items instanceof JSONArray) {
            ((JSONArray) items).forEach(item -> named.put(item.toString(), item));
        } else {
            named.putAll((JSONObject) items);
        }
        named.forEach((value, name) -> combo.getComboItems().add(new ValueMapItem(value, new LocaleString(name.toString()))));
        return combo;
    }

    /**
     * The fields that the description with the entity's name lists, declared on the entity's type (its metadata, so
     * rows know them before any is stored): its combo fields, and all its fields where it describes the entity alone
     * (no plugins; a form's other fields may be entry fields); with the defaults a new row of it takes.
     */
    static void declareFields(String entity, DynamicObjectType type) {
        JSONObject described = describedOrNull(entity);
        if (described == null) {
            return;
        }
        JSONObject fields = described.getJSONObject("fields");
        if (fields != null) {
            for (String key : fields.keySet()) {
                if (fields.get(key) instanceof JSONObject && fields.getJSONObject(key).containsKey("combo")) {
                    type.declare(combo(key, fields.getJSONObject(key)));
                } else if (!described.containsKey("plugins") && type.getProperty(key) == null) {
                    // a "basedata" field holds a reference: a row saved with an id in it loads as the referenced row
                    type.declare("basedata".equals(fields.getString(key)) ? new kd.bos.entity.property.BasedataProp(key) : new DynamicProperty(key));
                }
            }
        }
        JSONObject defaults = described.getJSONObject("defaults");
        JSONObject entries = described.getJSONObject("entries");
        if (defaults != null) {
            for (String key : defaults.keySet()) {
                // a column of an entry ("entries") takes its default on each new row of the entry (e.g. an amount's 0)
                DynamicObjectType owner = type;
                for (String entry : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
                    owner = entries.getJSONArray(entry).contains(key) ? type.entryType(entry) : owner;
                }
                if (owner.getProperty(key) == null) {
                    owner.declare(new DynamicProperty(key));
                }
                // "today" is the date the form opens on, set when the form opens
                if (!"today".equals(defaults.getString(key))) {
                    owner.getProperty(key).setDefaultValue(defaults.get(key) instanceof Boolean ? defaults.get(key) : value(defaults.getString(key)));
                }
            }
        }
    }

    /** The fields typed "date" of an entity described alone (a description with no plugins). */
    static List<String> entityDateFields(String entity) {
        List<String> dates = new ArrayList<>();
        JSONObject described = describedOrNull(entity);
        JSONObject fields = described == null ? null : described.getJSONObject("fields");
        if (fields != null && !described.containsKey("plugins")) {
            for (String key : fields.keySet()) {
                if ("date".equals(fields.get(key))) {
                    dates.add(key);
                }
            }
        }
        return dates;
    }

    /** The description of the form (or entity) with this id, or null when none ships. */
    public static JSONObject describedOrNull(String formId) {
        if (HostRunner.class.getResource("/forms/" + formId + ".json") == null) {
            return null;
        }
        try {
            return description(formId);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject description(String formId) throws IOException {
        try (InputStream in = HostRunner.class.getResourceAsStream("/forms/" + formId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no form description forms/" + formId + ".json");
            }
            return JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buffer.write(chunk, 0, n);
        }
        return buffer.toByteArray();
    }

    /** A form operation: beforeDoOperation, the operation itself (save stores the model's data), afterDoOperation. */
    private void operate(String key) {
        JSONObject ops = form.getJSONObject("operations");
        String type = ops == null || ops.getString(key) == null ? "donothing" : ops.getString(key);
        FormOperate operate = "save".equals(type) ? new Save(key) : "submit".equals(type) ? new Submit(key)
                : type.startsWith("deleteentry:") ? new DeleteEntry(key) : new Donothing(key);
        operate.setEntityId(view.getEntityId());
        if (view.getControl("billlistap") instanceof BillList) {
            // an operation of a list runs on the rows ticked in it
            operate.setListSelectedData(((BillList) view.getControl("billlistap")).getSelectedRows());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        raise(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            out.append("operation ").append(key).append(" cancelled\n");
            return;
        }
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        boolean registered = !OperationServiceHelper.plugins(view.getEntityId(), key).isEmpty()
                || Arrays.asList("submit", "unsubmit", "audit", "unaudit", "delete").contains(key);
        if (view.getControl("billlistap") instanceof BillList && registered) {
            // a list's operation that the entity's metadata gives plugins runs them on the ticked rows (a workflow
            // operation sets their bill status, a delete removes them)
            result = OperationServiceHelper.executeOperate(key, view.getEntityId(), operate.getListSelectedData().getPrimaryKeyValues(), OperateOption.create());
            result.getAllErrorOrValidateInfo().forEach(error -> out.append("validation error: ").append(error.getMessage()).append('\n'));
        } else if (operate.getListSelectedData() != null) {
            // any other operation of a list succeeds on the ticked rows
            result.getSuccessPkIds().addAll(Arrays.asList(operate.getListSelectedData().getPrimaryKeyValues()));
        }
        if (type.startsWith("newentry:")) {
            // "newentry:ENTRY" adds a row to the entry; its grid (if any) focuses and selects it
            String entry = type.substring("newentry:".length());
            int row = view.getModel().createNewEntryRow(entry);
            Object grid = view.getControl(entry);
            if (grid instanceof EntryGrid) {
                ((EntryGrid) grid).getEntryState().setFocusRow(row);
                ((EntryGrid) grid).getEntryState().setSelectedRows(new int[]{row});
            }
        }
        if (type.startsWith("deleteentry:")) {
            // "deleteentry:ENTRY" deletes the rows selected in the entry's grid
            String entry = type.substring("deleteentry:".length());
            int[] rows = ((EntryGrid) view.getControl(entry)).getSelectRows().clone();
            Arrays.sort(rows);
            for (int i = rows.length - 1; i >= 0; i--) {
                view.getModel().deleteEntryRow(entry, rows[i]);
            }
        }
        if ("save".equals(type) && registered) {
            // the entity's save plugins check the form's data with their validators, then it is stored
            result = OperationServiceHelper.executeOperate(key, view.getEntityId(), new DynamicObject[]{view.getModel().getDataEntity(true)}, OperateOption.create());
            result.getAllErrorOrValidateInfo().forEach(error -> out.append("validation error: ").append(error.getMessage()).append('\n'));
        } else if ("save".equals(type) || "submit".equals(type)) {
            DynamicObject data = view.getModel().getDataEntity(true);
            MemoryStore.put(view.getEntityId(), data);
            result.getSuccessPkIds().add(data.getPkValue());
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key, result);
        raise(p -> p.afterDoOperation(after));
    }

    /** An operation plugin on stored rows, with its validators, the way the host runs it. */
    public List<String> operation(String pluginClass, String operateKey, String entity, List<String> ids) throws Exception {
        // a validator class alone is run as the host runs one that the entity's operation lists (built for the entity)
        Class<?> type = Class.forName(pluginClass);
        AbstractValidator alone = null;
        if (AbstractValidator.class.isAssignableFrom(type)) {
            alone = (AbstractValidator) (hasEntityConstructor(type) ? type.getDeclaredConstructor(String.class).newInstance(entity)
                    : type.getDeclaredConstructor().newInstance());
        }
        AbstractOperationServicePlugIn plugin = alone != null ? new AbstractOperationServicePlugIn() { }
                : (AbstractOperationServicePlugIn) type.getDeclaredConstructor().newInstance();
        List<DynamicObject> rows = new ArrayList<>();
        for (String id : ids) {
            DynamicObject row = BusinessDataServiceHelper.loadSingle(MemoryStore.key(id), entity);
            if (row != null) {
                rows.add(row);
            }
        }
        // a row with a validation error leaves the operation; the host goes on with the others
        OperationResult result = OperationServiceHelper.run(Collections.singletonList(plugin),
                alone == null ? Collections.emptyList() : Collections.singletonList(alone), operateKey, entity, rows, new OperationResult());
        List<String> errors = new ArrayList<>();
        result.getAllErrorOrValidateInfo().forEach(error -> errors.add(error.getMessage()));
        for (String error : errors) {
            out.append("validation error: ").append(error).append('\n');
        }
        if (!rows.isEmpty()) {
            out.append("operation ").append(operateKey).append(" done on ").append(rows.size()).append(" row(s)\n");
        }
        return errors;
    }

    private static boolean hasEntityConstructor(Class<?> type) {
        try {
            type.getDeclaredConstructor(String.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * A batch import of bills (a JSON array of rows) into the entity, the way the host runs an import
     * plugin: batches of its getBatchImportSize, beforeSave on each with the import log, then the bills left
     * are saved; prints each row's logged messages ("import row N: ...").
     */
    private void importBills(String pluginClass, String entity, String rows) throws Exception {
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        Method size = BatchImportPlugin.class.getDeclaredMethod("getBatchImportSize");
        Method beforeSave = BatchImportPlugin.class.getDeclaredMethod("beforeSave", List.class, ImportLogger.class);
        size.setAccessible(true);
        beforeSave.setAccessible(true);
        int batchSize = Math.max(1, (Integer) size.invoke(plugin));
        JSONArray bills = JSON.parseArray(rows);
        ImportLogger logger = new ImportLogger();
        for (int from = 0; from < bills.size(); from += batchSize) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = from; i < Math.min(bills.size(), from + batchSize); i++) {
                batch.add(new ImportBillData(bills.getJSONObject(i), i + 1));
            }
            try {
                beforeSave.invoke(plugin, batch, logger);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            for (ImportBillData bill : batch) {
                // a basedata given by a number no stored row has fails the row, as the host's import refuses it
                String unknown = bill.getData().keySet().stream().filter(k -> bill.getData().get(k) instanceof JSONObject
                        && ((JSONObject) bill.getData().get(k)).keySet().equals(Collections.singleton("number"))
                        && MemoryStore.findByNumber(((JSONObject) bill.getData().get(k)).get("number")) == null).findFirst().orElse(null);
                if (unknown != null) {
                    logger.log(bill.getStartIndex(), "“" + unknown + "”编码为“" + bill.getData().getJSONObject(unknown).get("number") + "”的数据不存在。").fail();
                    continue;
                }
                // a basedata given by its number is saved as the stored row of that number, as the host's import does
                bill.getData().replaceAll((k, v) -> v instanceof JSONObject && ((JSONObject) v).size() == 1
                        && MemoryStore.findByNumber(((JSONObject) v).get("number")) != null
                        ? new JSONObject(Collections.singletonMap("id", MemoryStore.findByNumber(((JSONObject) v).get("number")).getPkValue())) : v);
                JSONObject file = new JSONObject();
                file.put(entity, Collections.singletonList(bill.getData()));
                DataFile.loadJson(file.toJSONString());
                MemoryStore.changes().add("imported row " + bill.getStartIndex());
            }
        }
        logger.getMessages().forEach((row, messages) -> messages.forEach(m -> out.append("import row ").append(row)
                .append(logger.getFailed().contains(row) ? " failed: " : ": ").append(m).append('\n')));
    }

    /** Calls a public method (static, or on a new instance) of a class with text arguments converted to its types. */
    private void call(String target, List<String> args) throws Exception {
        int dot = target.lastIndexOf('.');
        Class<?> type = Class.forName(target.substring(0, dot));
        if (view instanceof DevFormView && ((DevFormView) view).getPlugins().stream().anyMatch(type::isInstance)) {
            // the view's own plugin is run by the host's events (and its checks), not called
            throw new IllegalArgumentException(type.getName() + " is a plugin of the form shown: its events run it");
        }
        for (Method m : type.getMethods()) {
            // (not a generic interface's bridge: the class's own method takes the argument's type)
            if (m.getName().equals(target.substring(dot + 1)) && m.getParameterCount() == args.size() && !m.isBridge()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = argument(args.get(i), m.getParameterTypes()[i], m.getGenericParameterTypes()[i]);
                }
                Object self = Modifier.isStatic(m.getModifiers()) ? null : type.getDeclaredConstructor().newInstance();
                if (self != null && view != null) {
                    // a service run for a form (one with setView) is given the current view, as the form running it does
                    for (Method setView : type.getMethods()) {
                        if (setView.getName().equals("setView") && setView.getParameterCount() == 1
                                && setView.getParameterTypes()[0].isAssignableFrom(IFormView.class)) {
                            setView.invoke(self, view);
                        }
                    }
                }
                Object returned;
                try {
                    returned = m.invoke(self, values);
                } catch (InvocationTargetException e) {
                    // what the method threw, as the host reports it
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
                if (m.getReturnType() != void.class) {
                    out.append("returned: ").append(JSON.toJSONString(plain(returned), DATES)).append('\n');
                    return;
                }
                for (int i = 0; i < values.length; i++) {
                    // a void method's bean arguments (given as JSON) as it left them
                    if (args.get(i).startsWith("{") || args.get(i).startsWith("[")) {
                        out.append("argument ").append(i + 1).append(": ").append(JSON.toJSONString(plain(values[i]), FILTERS)).append('\n');
                    }
                }
                return;
            }
        }
        throw new IllegalArgumentException("no method " + target + " with " + args.size() + " arguments");
    }

    /**
     * A call's argument: "@view" is the current view and "@plugin" its (first) plugin, Yes/No the answer to the view's
     * last confirm, '...' or "..." the text inside, JSON rows a
     * DynamicObjectCollection (also as a map's values), other JSON the bean, list or map of the parameter's type.
     */
    private Object argument(String text, Class<?> type, Type generic) {
        if ("@view".equals(text) && IFormView.class.isAssignableFrom(type)) {
            return view;
        }
        if ("@plugin".equals(text) && IFormPlugin.class.isAssignableFrom(type)) {
            return view.getPlugins().isEmpty() ? null : view.getPlugins().get(0);
        }
        if (type == MessageBoxClosedEvent.class) {
            ConfirmCallBackListener asked = view.getConfirms().get(view.getConfirms().size() - 1);
            return new MessageBoxClosedEvent(view, asked.getCallBackId(), MessageBoxResult.valueOf(text), asked.getCustomValue());
        }
        if (type == String.class && text.matches("\".*\"|'.*'")) {
            // quoted text is the text inside (e.g. "" for an empty text)
            return JSON.parse(text);
        }
        if (type == DynamicObjectCollection.class) {
            return DataFile.rows(text);
        }
        if (Map.class.isAssignableFrom(type) && generic instanceof ParameterizedType
                && ((ParameterizedType) generic).getActualTypeArguments()[1] == DynamicObjectCollection.class) {
            Map<String, Object> map = new LinkedHashMap<>();
            JSON.parseObject(text, Feature.OrderedField).forEach((k, v) -> map.put(k, DataFile.rows(JSON.toJSONString(v))));
            return map;
        }
        if (!type.isAssignableFrom(String.class) && (text.startsWith("{") || text.startsWith("["))) {
            return cast(longs(JSON.parse(text, Feature.OrderedField)), generic);
        }
        return convert(text, type);
    }

    /**
     * A library task (split into parts) built from its constructor's arguments (converted as a call's) and run over its
     * parts as the library's pool runs it; prints what each part returned.
     */
    private void partTask(String className, List<String> args) throws Exception {
        for (Constructor<?> c : Class.forName(className).getConstructors()) {
            if (c.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = argument(args.get(i), c.getParameterTypes()[i], c.getGenericParameterTypes()[i]);
                }
                @SuppressWarnings("unchecked")
                kd.taxc.bdtaxr.common.executor.Task<Object> task = (kd.taxc.bdtaxr.common.executor.Task<Object>) c.newInstance(values);
                int part = 0;
                for (Object batch : task.getValue()) {
                    out.append("task part ").append(++part).append(": ").append(JSON.toJSONString(plain(task.executor(batch)), DATES)).append('\n');
                }
                return;
            }
        }
        throw new IllegalArgumentException("no constructor of " + className + " with " + args.size() + " arguments");
    }

    /**
     * What a closed popup returns: @ID the stored row of that id, {...} a map, [...] the rows picked in a list (a primary key each, with the
     * number and name of its stored row, or {"primaryKeyValue": ..., "number": ..., "name": ...}), else a value.
     */
    private static Object returned(String text) {
        if (text.startsWith("@")) {
            // a record the popup returns: the stored row of that id
            return MemoryStore.find(MemoryStore.key(text.substring(1)));
        }
        if (text.startsWith("{")) {
            return JSON.parseObject(text, Feature.OrderedField);
        }
        if (!text.startsWith("[")) {
            return value(text);
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object item : JSON.parseArray(text)) {
            if (item instanceof JSONObject) {
                rows.add(((JSONObject) item).toJavaObject(ListSelectedRow.class));
                continue;
            }
            ListSelectedRow row = new ListSelectedRow(MemoryStore.key(item));
            DynamicObject stored = MemoryStore.find(item);
            if (stored != null) {
                row.setNumber(stored.getString("number"));
                row.setName(stored.getString("name"));
            }
            rows.add(row);
        }
        return rows;
    }

    /** Parsed JSON as the type: a list's items each as the item type, else the bean, map or value. */
    private static Object cast(Object json, Type type) {
        if (json instanceof JSONArray && type instanceof ParameterizedType
                && Collection.class.isAssignableFrom((Class<?>) ((ParameterizedType) type).getRawType())) {
            List<Object> items = new ArrayList<>();
            ((JSONArray) json).forEach(item -> items.add(cast(item, ((ParameterizedType) type).getActualTypeArguments()[0])));
            return items;
        }
        if (json instanceof JSONObject && type instanceof Class && !Map.class.isAssignableFrom((Class<?>) type) && type != Object.class) {
            // a bean parsed as its class (typed items of its lists, its constructor's arguments)
            return JSON.parseObject(((JSONObject) json).toJSONString(), type);
        }
        return TypeUtils.cast(json, type, ParserConfig.getGlobalInstance());
    }

    /** Whole numbers in parsed JSON as Long (ids), as the host deserializes them. */
    private static Object longs(Object json) {
        if (json instanceof Integer) {
            return ((Integer) json).longValue();
        }
        if (json instanceof JSONObject) {
            ((JSONObject) json).replaceAll((k, v) -> longs(v));
        } else if (json instanceof JSONArray) {
            ((JSONArray) json).replaceAll(HostRunner::longs);
        }
        return json;
    }

    /** Ids separated by commas (or one id, for a multi-select field) set a multi-select basedata field; else a value. */
    private static Object ids(String text, boolean multi) {
        if (!text.matches("\\d+(,\\d+)+") && !(multi && text.matches("\\d+"))) {
            return value(text);
        }
        return Arrays.stream(text.split(",")).map(Long::valueOf).toArray();
    }

    /** As DATES, and a list of filters as their text. */
    private static final ValueFilter FILTERS = (o, name, v) -> v instanceof Collection && !((Collection<?>) v).isEmpty()
            && ((Collection<?>) v).iterator().next() instanceof kd.bos.orm.query.QFilter ? v.toString() : plain(v);

    /** Dates (also inside returned beans and maps) print as in the data file: yyyy-MM-dd, with the time when not midnight. */
    private static final ValueFilter DATES = (o, name, v) -> plain(v);

    private static String dateText(Date date) {
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        return text.endsWith(" 00:00:00") ? text.substring(0, 10) : text;
    }

    /** Rows as their values, so that what a call returns prints as data. */
    private static Object plain(Object value) {
        if (value instanceof Date) {
            return dateText((Date) value);
        }
        if (value instanceof DataSet) {
            // a data set as its rows
            List<Object> rows = new ArrayList<>();
            String[] names = ((DataSet) value).getRowMeta().getFieldNames();
            for (Row row : (DataSet) value) {
                Map<String, Object> map = new LinkedHashMap<>();
                for (String name : names) {
                    map.put(name, plain(row.get(name)));
                }
                rows.add(map);
            }
            return rows;
        }
        if (value instanceof DynamicObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((DynamicObject) value).values().forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object item : value instanceof Object[] ? Arrays.asList((Object[]) value) : (Collection<?>) value) {
                list.add(plain(item));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v)));
            return map;
        }
        return value;
    }

    /** A value as the runner prints it (dates and rows as data). */
    static String plainText(Object value) {
        return JSON.toJSONString(plain(value), DATES);
    }

    private static Object convert(String text, Class<?> type) {
        if ("null".equals(text)) {
            return null;
        }
        if (type == Long.class || type == long.class) {
            return Long.valueOf(text);
        }
        if (type == Integer.class || type == int.class) {
            return Integer.valueOf(text);
        }
        if (type == Boolean.class || type == boolean.class) {
            return Boolean.valueOf(text);
        }
        if (type == Date.class) {
            return MemoryStore.toDate(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (List.class.isAssignableFrom(type)) {
            return JSON.parseArray(text);
        }
        if (Map.class.isAssignableFrom(type)) {
            return JSON.parseObject(text);
        }
        if (type != String.class && type != Object.class && text.startsWith("{")) {
            // a bean (e.g. a dynamic row plugin's parameters) given as JSON
            return JSON.parseObject(text, type);
        }
        return text;
    }

    /** k=v words as the map they name, in their order. */
    static Map<String, String> params(List<String> words) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String word : words) {
            int eq = word.indexOf('=');
            params.put(word.substring(0, eq), word.substring(eq + 1));
        }
        return params;
    }

    /**
     * Opening parameters as the host delivers them serialized: true/false a Boolean, a whole number a Long (an id),
     * yyyy-MM-dd a date, [...] and {...} a JSON array or object, '...' (or "...") the text inside; any other text stays text.
     */
    private static Map<String, Object> typed(Map<String, String> params) {
        Map<String, Object> typed = new LinkedHashMap<>();
        params.forEach((k, v) -> typed.put(k, typed(v)));
        return typed;
    }

    private static Object typed(String text) {
        if ("true".equals(text) || "false".equals(text)) {
            return Boolean.valueOf(text);
        }
        if (text.matches("-?\\d{1,18}")) {
            return Long.valueOf(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            return MemoryStore.toDate(text);
        }
        return text.matches("(?s)[\\[{].*|\".*\"|'.*'") ? longs(JSON.parse(text, Feature.OrderedField)) : text;
    }

    private static Object value(String text) {
        if (text.matches("-?\\d+")) {
            return Long.valueOf(text);
        }
        if (text.matches("-?\\d+\\.\\d+")) {
            return new BigDecimal(text);
        }
        if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
            // a date field gets a date, as the host gives it
            return MemoryStore.toDate(text);
        }
        return "null".equals(text) ? null : text;
    }

    /**
     * The current view's head fields and entry rows that have values and changed since this view was last printed:
     * "fields: k=v, ..." (a cleared field as "k="), then "ENTRY[ROW]: k=v, ..." for each changed row ("(removed)" when gone).
     */
    private void printView() {
        DynamicObject data = view.getModel() == null ? null : view.getModel().getDataEntity();
        if (data == null) {
            return;
        }
        Map<String, String> now = shownValues(data);
        data.values().forEach((entry, rows) -> {
            if (rows instanceof DynamicObjectCollection && !isMultiSelect((DynamicObjectCollection) rows)) {
                for (int i = 0; i < ((DynamicObjectCollection) rows).size(); i++) {
                    now.put(entry + "[" + i + "]", shownValues(((DynamicObjectCollection) rows).get(i)).entrySet().stream()
                            .map(Object::toString).collect(java.util.stream.Collectors.joining(", ")));
                }
            }
        });
        Map<String, String> before = printedViews.getOrDefault(view.getPageId(), Collections.emptyMap());
        printedViews.put(view.getPageId(), now);
        Set<String> keys = new java.util.LinkedHashSet<>(now.keySet());
        keys.addAll(before.keySet());
        List<String> head = new ArrayList<>();
        StringBuilder rows = new StringBuilder();
        for (String key : keys) {
            String value = now.getOrDefault(key, key.endsWith("]") ? "(removed)" : "");
            if (!value.equals(before.getOrDefault(key, ""))) {
                if (key.endsWith("]")) {
                    rows.append(key).append(": ").append(value).append('\n');
                } else {
                    head.add(key + "=" + value);
                }
            }
        }
        if (!head.isEmpty()) {
            out.append("fields: ").append(String.join(", ", head)).append('\n');
        }
        out.append(rows);
    }

    /**
     * What the current view shows besides its data (visibility, enablement, texts, custom controls' data) that changed
     * since it was last printed: "visible: k=v, ...", "enabled: ...", "text: ...", "data: ...".
     */
    private void printLooks() {
        Map<String, String> now = view.getLooks();
        Map<String, String> before = printedViews.getOrDefault(view.getPageId() + " looks", Collections.emptyMap());
        printedViews.put(view.getPageId() + " looks", now);
        Map<String, List<String>> changed = new LinkedHashMap<>();
        now.forEach((key, value) -> {
            if (!value.equals(before.get(key))) {
                String[] kind = key.split(":", 2);
                changed.computeIfAbsent(kind[0], k -> new ArrayList<>()).add(kind[1] + "=" + value);
            }
        });
        changed.forEach((kind, items) -> out.append(kind).append(": ").append(String.join(", ", items)).append('\n'));
    }

    /** The row's fields that have a value (a referenced row as its id, a multi-select field as its ids), as text. */
    private static Map<String, String> shownValues(DynamicObject row) {
        Map<String, String> shown = new LinkedHashMap<>();
        row.values().forEach((k, v) -> {
            if (v instanceof DynamicObjectCollection && isMultiSelect((DynamicObjectCollection) v)) {
                List<Object> ids = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(r -> ids.add(r.get("fbasedataid_id")));
                v = ids;
            }
            if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).signum() == 0 ? null : ((BigDecimal) v).stripTrailingZeros().toPlainString();
            }
            if (v != null && !(v instanceof DynamicObjectCollection) && !"".equals(v.toString()) && !Boolean.FALSE.equals(v)
                    && !"seq".equals(k)) {
                String text = v instanceof Date ? dateText((Date) v) : v.toString();
                // a long text (e.g. a JSON tag) cut short
                shown.put(k, text.length() > 120 ? text.substring(0, 120) + "…" : text);
            }
        });
        return shown;
    }

    private static boolean isMultiSelect(DynamicObjectCollection rows) {
        return !rows.isEmpty() && rows.get(0).values().containsKey("fbasedataid");
    }

    /** Prints what the view showed since the last action, and the rows saved or deleted. */
    private void printShown() {
        if (view != null) {
            for (String line : view.getShown()) {
                out.append(line).append('\n');
            }
            view.getShown().clear();
            printView();
            printLooks();
        }
        for (DevFormView shown : DevFormView.openViews()) {
            // what the child views (forms shown and opened) showed, marked with their form id
            if (shown != view) {
                for (String line : shown.getShown()) {
                    out.append('[').append(shown.getFormShowParameter().getFormId()).append("] ").append(line).append('\n');
                }
                shown.getShown().clear();
            }
        }
        for (String change : MemoryStore.changes()) {
            out.append(change).append('\n');
        }
        MemoryStore.changes().clear();
    }
}
