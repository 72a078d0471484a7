// Host stand-in only: the host events of the start (HostRunner) beyond opening, editing and clicking.
package kd.bos.devhost;

// Hyperlinks, tabs, tree nodes, F7 pickers, list binding and filters, card row selection, client call-backs, custom events, task ends and
// the template page's fetch of dynamic rows and cell precision. Each is raised the way the host raises it.

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilter;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.report.ReportList;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

final class HostEvents {
    static final List<String> ACTIONS = Arrays.asList("link", "tab", "node", "expand", "menu", "f7", "filterf7", "filter",
            "list", "bind", "rows", "callback", "custom", "fetch", "importdata");

    private final IFormView view;
    private final StringBuilder out = new StringBuilder();

    private HostEvents(IFormView view) {
        this.view = view;
    }

    /** Raises the action's event(s) on the view and returns what the runner prints besides what the view showed. */
    static String act(IFormView view, String action, List<String> w) throws Exception {
        HostEvents events = new HostEvents(view);
        switch (action) {
            case "link":
                events.link(w.get(0), w.get(1), w.size() > 2 ? w.get(2) : "0");
                break;
            case "tab":
                events.tab(w.get(0), w.get(1));
                break;
            case "node":
            case "expand":
                events.node("node".equals(action), w.get(0), w.get(1));
                break;
            case "menu":
                for (AbstractFormPlugin p : events.plugins()) {
                    if (p instanceof BizAppHomePlugin) {
                        ((BizAppHomePlugin) p).treeMenuClick(new TreeNodeEvent(view, w.get(0)));
                    }
                }
                break;
            case "f7":
                events.f7(w.get(0), w.subList(1, w.size()));
                break;
            case "filterf7":
                events.filterF7(w.get(0), w.size() > 1 ? w.get(1) : null);
                break;
            case "filter":
                events.filter(w.get(0), w.subList(1, w.size()));
                break;
            case "list":
                events.list(w);
                break;
            case "bind":
                events.bind(w.get(0), w.subList(1, w.size()));
                break;
            case "rows":
                events.rows(w.get(0), w.subList(1, w.size()));
                break;
            case "callback":
                for (AbstractFormPlugin p : events.plugins()) {
                    p.clientCallBack(new ClientCallBackEvent(view, w.get(0)));
                }
                break;
            case "custom":
                for (AbstractFormPlugin p : events.plugins()) {
                    p.customEvent(new CustomEventArgs(control(view, w.get(0)), w.get(1), w.size() > 2 ? w.get(2) : null));
                }
                break;
            case "importdata":
                events.importData(w.get(0));
                break;
            default:
                events.fetch(w.get(0), w.subList(1, w.size()));
        }
        return events.out.toString();
    }

    private List<AbstractFormPlugin> plugins() {
        List<AbstractFormPlugin> plugins = new ArrayList<>();
        for (IFormPlugin p : ((DevFormView) view).getPlugins()) {
            plugins.add((AbstractFormPlugin) p);
        }
        return plugins;
    }

    /** The view's control of that key, else a plain control of that key on the view. */
    static Object control(IFormView view, String key) {
        Object control = view.getControl(key);
        if (control == null) {
            Control c = new Control();
            c.setKey(key);
            c.setView(view);
            control = c;
        }
        return control;
    }

    /**
     * Who hears a control's event: the listeners registered on the control; where the control is not in the form's
     * description (a list's tree, a tree grid's rows), the plugins that listen for the event.
     */
    private <T> List<T> listeners(String key, Class<T> type) {
        Object control = view.getControl(key);
        if (control instanceof Control) {
            // one control keeps the listeners of all its events in one list: a plugin added for two events is heard once
            List<T> found = new ArrayList<>();
            for (T l : ((Control) control).getListeners(type)) {
                if (found.stream().noneMatch(f -> f == l)) {
                    found.add(l);
                }
            }
            return found;
        }
        List<T> found = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (type.isInstance(p)) {
                found.add(type.cast(p));
            }
        }
        return found;
    }

    /**
     * A hyperlink clicked: on a list (a BillList), the row of primary key ROW becomes the current row and the list
     * plugins get billListHyperLinkClick; on a grid, the row (from 0) becomes the focused row and the grid's listeners
     * get hyperLinkClick (with the row's data on a report list).
     */
    private void link(String key, String field, String row) {
        Object control = control(view, key);
        if (control instanceof BillList) {
            BillList list = (BillList) control;
            ListSelectedRowCollection current = new ListSelectedRowCollection();
            ListSelectedRow clicked = new ListSelectedRow(MemoryStore.key(row));
            current.add(clicked);
            list.setSelectedRows(current);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(list, field, 0, clicked));
            for (AbstractFormPlugin p : plugins()) {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            }
            for (HyperLinkClickListener l : listeners(key, HyperLinkClickListener.class)) {
                l.hyperLinkClick(args.getHyperLinkClickEvent());
            }
            if (args.isCancel()) {
                out.append("link ").append(field).append(" cancelled\n");
            }
            return;
        }
        int index = Integer.parseInt(row);
        DynamicObject rowData = null;
        if (control instanceof ReportList) {
            rowData = ((ReportList) control).getReportModel().getRowData(index + 1);
        } else if (control instanceof EntryGrid) {
            ((EntryGrid) control).getEntryState().setFocusRow(index);
            view.getModel().setEntryCurrentRowIndex(key, index);
        }
        HyperLinkClickEvent click = new HyperLinkClickEvent(control, field, index, rowData);
        for (HyperLinkClickListener l : listeners(key, HyperLinkClickListener.class)) {
            l.hyperLinkClick(click);
        }
    }

    /** A tab page selected: the tab's current page changes, then its listeners get tabSelected. */
    private void tab(String key, String page) {
        Object control = control(view, key);
        if (control instanceof Tab) {
            ((Tab) control).setCurrentTab(page);
        }
        TabSelectEvent select = new TabSelectEvent(control, page);
        for (TabSelectListener l : listeners(key, TabSelectListener.class)) {
            l.tabSelected(select);
        }
    }

    /** A tree node clicked (treeNodeClick) or expanded (queryTreeNodeChildren). */
    private void node(boolean click, String key, String nodeId) {
        Object control = control(view, key);
        if (click && control instanceof TreeView) {
            ((TreeView) control).treeNodeClick(null, nodeId);
            return;
        }
        TreeNodeEvent node = new TreeNodeEvent(control, nodeId);
        if (click) {
            listeners(key, TreeNodeClickListener.class).forEach(l -> l.treeNodeClick(node));
        } else {
            listeners(key, TreeNodeQueryListener.class).forEach(l -> l.queryTreeNodeChildren(node));
        }
    }

    /**
     * The F7 of a field: beforeF7Select (row=N for an entry field's row; from=ENTITY prints the stored rows of ENTITY
     * that the picker's filters let through; open=FORMID opens the picker's list form), then, unless cancelled, the rows picked (primary keys) are set on the
     * field (propertyChanged follows) and afterF7Select gets them.
     */
    private void f7(String field, List<String> words) {
        int row = 0;
        String from = null;
        String opened = null;
        List<Object> picked = new ArrayList<>();
        for (String word : words) {
            if (word.startsWith("row=")) {
                row = Integer.parseInt(word.substring(4));
            } else if (word.startsWith("from=")) {
                from = word.substring(5);
            } else if (word.startsWith("open=")) {
                opened = word.substring(5);
            } else {
                picked.add(MemoryStore.key(word));
            }
        }
        Object control = control(view, field);
        ListShowParameter list = new ListShowParameter();
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(control, new DynamicProperty(field), row, list);
        for (BeforeF7SelectListener l : listeners(field, BeforeF7SelectListener.class)) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            out.append("f7 ").append(field).append(" cancelled\n");
            return;
        }
        if (opened != null) {
            // the picker's list form (the field's F7 form in the host's metadata) opens as a child of the form
            list.setFormId(opened);
            view.showForm(list);
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.addAll(before.getCustomQFilters());
        if (from != null) {
            out.append("f7 ").append(field).append(" offers: ").append(ids(MemoryStore.load(from, filters.toArray(new QFilter[0]))))
                    .append('\n');
        }
        if (picked.isEmpty()) {
            return;
        }
        Object value = picked.size() == 1 ? picked.get(0) : picked.toArray();
        if (words.stream().anyMatch(word -> word.startsWith("row="))) {
            // row=N (an entry field's row) focuses that row and takes the pick; a head field is set as it is
            if (view.getModel() instanceof DevDataModel) {
                ((DevDataModel) view.getModel()).focus(field, row);
            }
            view.getModel().setValue(field, value, row);
        } else {
            view.getModel().setValue(field, value);
        }
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        picked.forEach(pk -> rows.add(new ListSelectedRow(pk)));
        AfterF7SelectEvent after = new AfterF7SelectEvent(control, rows, new ArrayList<>());
        for (AfterF7SelectListener l : listeners(field, AfterF7SelectListener.class)) {
            l.afterF7Select(after);
        }
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        List<Object> ids = new ArrayList<>();
        rows.forEach(r -> ids.add(r.getPkValue()));
        return ids;
    }

    /** The F7 of a list's filter panel field (entity REFENTITY): filterContainerBeforeF7Select; prints its filters' rows. */
    private void filterF7(String field, String refEntity) {
        BeforeFilterF7SelectEvent before = new BeforeFilterF7SelectEvent(view, field, refEntity);
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(before);
            }
        }
        List<QFilter> filters = new ArrayList<>(before.getQfilters());
        filters.addAll(before.getCustomQFilters());
        out.append("filter f7 ").append(field).append(" offers: ")
                .append(refEntity == null ? filters.toString() : ids(MemoryStore.load(refEntity, filters.toArray(new QFilter[0]))))
                .append('\n');
    }

    /** Values chosen in a list's filter panel for a field (none: the field's filter is cleared). */
    private void filter(String field, List<String> values) {
        ControlFilters filters = view instanceof ListView ? ((ListView) view).getControlFilters()
                : plugins().stream().filter(p -> p instanceof AbstractListPlugin).map(p -> ((AbstractListPlugin) p).getControlFilters())
                .findFirst().orElseThrow(() -> new IllegalStateException("not a list"));
        filters.getFilters().remove(field);
        if (!values.isEmpty()) {
            ControlFilter chosen = new ControlFilter();
            values.forEach(v -> chosen.getValue().add(HostEvents.value(v)));
            filters.getFilters().put(field, chosen);
        }
    }

    private static Object value(String text) {
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    /**
     * The list binds with the columns COLUMN...: filterContainerInit (the columns as common filter columns; prints the
     * defaults set, which filter the first bind), beforeCreateListColumns (prints the columns kept), setFilter,
     * beforeCreateListDataProvider, then the rows of the list's entity that its filters (and the filter panel's values)
     * let through, each cell formatted by packageData.
     */
    private void list(List<String> columns) {
        boolean first = ((DevFormView) view).getBoundColumns().isEmpty();
        ((DevFormView) view).setBoundColumns(columns);
        List<AbstractListPlugin> plugins = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                plugins.add((AbstractListPlugin) p);
            }
        }
        FilterContainerInitEvent init = new FilterContainerInitEvent(view);
        columns.forEach(c -> init.getCommonFilterColumns().add(new CommonFilterColumn(c)));
        FilterContainerInitArgs initArgs = new FilterContainerInitArgs(init);
        plugins.forEach(p -> p.filterContainerInit(initArgs));
        for (FilterColumn column : initArgs.getCommonFilterColumns()) {
            if (column.getDefaultValues() != null && column.getDefaultValues().length > 0) {
                out.append("filter ").append(column.getFieldName()).append(" default: ")
                        .append(Arrays.toString(column.getDefaultValues())).append('\n');
                if (first && !plugins.isEmpty()) {
                    // the list opens filtered by the defaults until the user changes the filter; a default of a
                    // basedata's column (FIELD.name) is the row's id, filtering FIELD.id
                    String field = column.getFieldName().replaceAll("\\.[^.]*$", ".id");
                    ControlFilter chosen = new ControlFilter();
                    Arrays.stream(column.getDefaultValues()).forEach(v -> chosen.getValue().add(value(String.valueOf(v))));
                    plugins.get(0).getControlFilters().getFilters().putIfAbsent(field, chosen);
                }
            }
        }
        List<IListColumn> listColumns = new ArrayList<>();
        for (String key : columns) {
            ListColumn column = new ListColumn();
            column.setKey(key);
            column.setListFieldKey(key);
            listColumns.add(column);
        }
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(view, listColumns);
        plugins.forEach(p -> p.beforeCreateListColumns(columnArgs));
        List<String> shownColumns = new ArrayList<>();
        columnArgs.getListColumns().forEach(c -> shownColumns.add(c.getListFieldKey()));
        out.append("columns: ").append(shownColumns).append('\n');
        BillList list = view.getControl("billlistap");
        List<QFilter> filters = new ArrayList<>();
        SetFilterEvent setFilter = new SetFilterEvent(list != null ? list : view, filters, null);
        plugins.forEach(p -> p.setFilter(setFilter));
        if (!plugins.isEmpty()) {
            // the values chosen in the filter panel
            plugins.get(0).getControlFilters().getFilters().forEach((field, chosen) -> {
                if (!chosen.getValue().isEmpty()) {
                    filters.add(new QFilter(field, "in", chosen.getValue()));
                }
            });
        }
        if (setFilter.getMainOrgQFilter() != null) {
            filters.add(setFilter.getMainOrgQFilter());
        }
        if (list != null) {
            if (list.getFilter() != null) {
                filters.add(list.getFilter());
            }
            filters.addAll(list.getFilterParameter().getQFilters());
        }
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(view);
        plugins.forEach(p -> p.beforeCreateListDataProvider(providerArgs));
        String entity = list != null && list.getEntityId() != null ? list.getEntityId()
                : view instanceof ListView && ((ListView) view).getBillFormId() != null ? ((ListView) view).getBillFormId() : view.getEntityId();
        List<DynamicObject> rows;
        if (providerArgs.getListDataProvider() != null) {
            providerArgs.getListDataProvider().setQuery(entity, filters.toArray(new QFilter[0]));
            rows = providerArgs.getListDataProvider().getData(0, Integer.MAX_VALUE);
        } else {
            rows = MemoryStore.load(entity, filters.toArray(new QFilter[0]));
            if (list != null) {
                MemoryStore.sort(rows, list.getOrderBy());
            }
        }
        for (DynamicObject row : rows) {
            // a column of an entry's field ("FIELD" or "ENTRY.FIELD") shows a line per row of that entry, as the host's list
            Map.Entry<String, Object> entry = row.values().entrySet().stream().filter(e -> e.getValue() instanceof DynamicObjectCollection
                    && !((DynamicObjectCollection) e.getValue()).isEmpty() && shownColumns.stream().anyMatch(key -> key.startsWith(e.getKey() + ".")
                    || !row.containsProperty(key) && ((DynamicObjectCollection) e.getValue()).get(0).containsProperty(key))).findFirst().orElse(null);
            for (DynamicObject entryRow : entry == null ? Collections.<DynamicObject>singletonList(null) : (DynamicObjectCollection) entry.getValue()) {
                Map<String, Object> cells = new LinkedHashMap<>();
                for (String key : shownColumns) {
                    String field = entry != null && key.startsWith(entry.getKey() + ".") ? key.substring(entry.getKey().length() + 1) : key;
                    Object value = entryRow != null && entryRow.containsProperty(field) ? cellValue(entryRow, field) : cellValue(row, key);
                    PackageDataEvent cell = new PackageDataEvent(new AbstractColumnDesc(key), row, value);
                    plugins.forEach(p -> p.packageData(cell));
                    cells.put(key, HostRunner.plainText(cell.getFormatValue()));
                }
                out.append("row ").append(row.getPkValue()).append(": ").append(cells).append('\n');
            }
        }
    }

    private static Object cellValue(DynamicObject row, String key) {
        try {
            Object value = row.get(key);
            return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * A grid binds: each cell of the fields FIELD... in each row of the entry KEY goes to the grid's packageData
     * listeners (a number column as a decimal field); prints the cells shown otherwise than their value or without
     * their link.
     */
    private void bind(String key, List<String> fields) {
        EntryGrid grid = view.getControl(key);
        List<DynamicObject> rows = new ArrayList<>(view.getModel().getEntryEntity(key));
        for (int i = 0; i < rows.size(); i++) {
            for (String field : fields) {
                Object value = rows.get(i).get(field);
                FieldEdit column = value instanceof BigDecimal ? new DecimalEdit() : new FieldEdit();
                column.setKey(field);
                column.setView(view);
                PackageDataEvent cell = new PackageDataEvent(column, rows.get(i), value);
                for (Consumer<?> l : grid.getListeners(Consumer.class)) {
                    @SuppressWarnings("unchecked")
                    Consumer<PackageDataEvent> listener = (Consumer<PackageDataEvent>) l;
                    listener.accept(cell);
                }
                if (cell.getFormatValue() != value) {
                    out.append(key).append('[').append(i).append("].").append(field).append(": ")
                            .append(HostRunner.plainText(cell.getFormatValue())).append('\n');
                }
                if (!cell.getNoLinkKey().isEmpty()) {
                    out.append(key).append('[').append(i).append("].").append(field).append(": no link\n");
                }
            }
        }
    }

    /** Rows (from 0) selected on a card entry: it raises selectRowsChange to its listeners. */
    private void rows(String key, List<String> selected) {
        List<Integer> rows = new ArrayList<>();
        selected.forEach(s -> rows.add(Integer.valueOf(s)));
        CardEntry card = view.getControl(key);
        card.selectRowsChanged(rows, new ArrayList<>());
    }

    /**
     * A row of the host's data import into the form: beforeImportData with the row's source values, the values into
     * the form's model (a basedata by its id, or by its number; yyyy-MM-dd a date), then afterImportData, which may
     * cancel the row with messages.
     */
    private void importData(String json) throws Exception {
        Map<String, Object> source = JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField);
        for (AbstractFormPlugin p : plugins()) {
            Method before = method(p.getClass(), "beforeImportData", kd.bos.entity.datamodel.events.BeforeImportDataEventArgs.class);
            if (before != null) {
                invoke(before, p, new kd.bos.entity.datamodel.events.BeforeImportDataEventArgs(source));
            }
        }
        view.getModel().beginInit();
        source.forEach((k, v) -> {
            Object value = v;
            if (v instanceof Map) {
                DynamicObject byNumber = MemoryStore.findByNumber(((Map<?, ?>) v).get("number"));
                value = ((Map<?, ?>) v).get("id") != null ? ((Map<?, ?>) v).get("id") : byNumber == null ? null : byNumber.getPkValue();
            } else if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
                value = MemoryStore.toDate((String) v);
            }
            view.getModel().setValue(k, value);
        });
        view.getModel().endInit();
        kd.bos.entity.datamodel.events.ImportDataEventArgs after = new kd.bos.entity.datamodel.events.ImportDataEventArgs();
        for (AbstractFormPlugin p : plugins()) {
            Method m = method(p.getClass(), "afterImportData", kd.bos.entity.datamodel.events.ImportDataEventArgs.class);
            if (m != null) {
                invoke(m, p, after);
            }
        }
        out.append(after.isCancel() ? "import cancelled: " + String.join("; ", after.getCancelMessages()) : "import row taken").append('\n');
    }

    private static Method method(Class<?> type, String name, Class<?>... parameters) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, parameters);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        return null;
    }

    private static Object invoke(Method m, Object target, Object... args) throws Exception {
        try {
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /**
     * The template page's fetch (k=v: its request). A dynamic-row data plugin gets the business params (orgid,
     * startdate, enddate; every k=v also among the extend params, templateId as a number): global dynamic rows, then the rows of its group;
     * FORMULACLASS after it gets those rows as the group dynrowno (templateid) with the request model; a precision
     * handler gets the request model (orgid, templateid, templatetype, templatenumber, skssqq, skssqz; every k=v also in
     * the business map). Prints what each returns.
     */
    private void fetch(String pluginClass, List<String> words) throws Exception {
        List<String> rest = new ArrayList<>(words);
        String formulaClass = !rest.isEmpty() && !rest.get(0).contains("=") ? rest.remove(0) : null;
        Map<String, String> params = HostRunner.params(rest);
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(params.get("orgid") == null ? null : Long.valueOf(params.get("orgid")));
        String templateId = params.containsKey("templateid") ? params.get("templateid") : params.get("templateId");
        request.setTemplateId(templateId == null ? null : Long.valueOf(templateId));
        request.setTemplateType(params.get("templatetype"));
        request.setTemplateNumber(params.get("templatenumber"));
        request.setSkssqq(params.get("skssqq"));
        request.setSkssqz(params.get("skssqz"));
        request.setBusinessMap(params);
        request.getExtendParams().putAll(params);
        Object plugin = Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        List<Map<String, Object>> rows = null;
        if (plugin instanceof AbstractDynamicListBasePlugin) {
            BussinessParamsVo vo = new BussinessParamsVo();
            vo.setOrgId(params.get("orgid"));
            vo.setStartDate(params.get("startdate") == null ? null : MemoryStore.toDate(params.get("startdate")));
            vo.setEndDate(params.get("enddate") == null ? null : MemoryStore.toDate(params.get("enddate")));
            Map<String, Object> extend = new LinkedHashMap<>(params);
            // the page holds the template id as a number, every other param as text
            extend.computeIfPresent("templateId", (k, v) -> Long.valueOf(v.toString()));
            vo.setExtendParams(extend);
            AbstractDynamicListBasePlugin data = (AbstractDynamicListBasePlugin) plugin;
            List<DynamicRowModel> global = data.globalDynrowQuery(vo);
            for (DynamicRowModel model : global == null ? new ArrayList<DynamicRowModel>() : global) {
                out.append("dynamic rows ").append(model.getDynRowNo()).append(": ").append(HostRunner.plainText(model.getRowList()))
                        .append('\n');
            }
            rows = data.query(vo);
            if (rows != null) {
                out.append("rows: ").append(HostRunner.plainText(rows)).append('\n');
            }
        } else if (!(plugin instanceof AbstractDynamicCustomFormulaPlugin)) {
            // a precision handler of cells: handle(request)
            Method handle = method(plugin.getClass(), "handle", DeclareRequestModel.class);
            out.append("precision: ").append(HostRunner.plainText(invoke(handle, plugin, request))).append('\n');
        }
        Object formulas = formulaClass == null ? plugin instanceof AbstractDynamicCustomFormulaPlugin ? plugin : null
                : Class.forName(formulaClass).getDeclaredConstructor().newInstance();
        if (formulas != null) {
            List<DynamicRowModel> dynList = new ArrayList<>();
            if (rows != null && params.get("dynrowno") != null) {
                DynamicRowModel dyn = new DynamicRowModel();
                dyn.setDynRowNo(params.get("dynrowno"));
                dyn.setTemplateId(request.getTemplateId());
                List<Map<String, String>> rowList = new ArrayList<>();
                for (Map<String, Object> row : rows) {
                    Map<String, String> text = new LinkedHashMap<>();
                    row.forEach((k, v) -> text.put(k, v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v)));
                    rowList.add(text);
                }
                dyn.setRowList(rowList);
                dynList.add(dyn);
            }
            Map<String, ?> result = ((AbstractDynamicCustomFormulaPlugin) formulas).queryByDeclareRequestModel(request, dynList);
            Map<String, Object> shown = new TreeMap<>();
            result.forEach((k, v) -> shown.put(k, ((FormulaVo) v).getFormula()));
            out.append("formulas: ").append(HostRunner.plainText(shown)).append('\n');
        }
    }
}
