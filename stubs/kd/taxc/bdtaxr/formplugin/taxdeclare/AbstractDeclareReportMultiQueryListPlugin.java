// Stand-in for the shared tax library's multi-table declaration list plugin base (kd.taxc.bdtaxr): working replacement written from its subclasses.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * A list of multi-table declarations (report model getModelNumber, template types
 * getTemplateTypeList): "new" opens a new declaration of the first template type, the "billno" link
 * opens the row's declaration, "viewflowchart" shows the selected row's workflow. The list shows only
 * rows of its template types (the row's templatetype, a text or a template's number). A declaration
 * opens in the form "bdtaxr_declare_multi_edit" (or a given form) in a new tab.
 */
public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {
    private static final String EDIT_FORM = "bdtaxr_declare_multi_edit";
    private static final String LIST = "billlistap";

    /** The report model number of the listed declarations. */
    public abstract String getModelNumber();

    /** The template types listed. */
    protected List<String> getTemplateTypeList() {
        return new ArrayList<>();
    }

    /** Adds the subclass's parameters for opening a row's declaration. */
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }

    /** The template type an operation creates: the first listed type. */
    protected String getQuerytype(String operateKey) {
        List<String> types = getTemplateTypeList();
        return types.isEmpty() ? null : types.get(0);
    }

    /**
     * Opens the declaration of the template type (a row's one when object is given: its id, org
     * and period are passed) in formId (or the list's declaration form) in a new tab.
     */
    protected void showDeclarePage(String type, Map<String, Object> customParams, String formId, DynamicObject object) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(StringUtils.isBlank(formId) ? EDIT_FORM : formId);
        Map<String, Object> params = new HashMap<>(customParams == null ? new HashMap<>() : customParams);
        params.put("type", type);
        params.putIfAbsent("templatetype", type);
        params.put("modelnumber", getModelNumber());
        if (object != null) {
            params.putIfAbsent("id", object.getPkValue());
            if (object.containsProperty("org") && object.get("org") != null) {
                Object org = object.get("org");
                params.putIfAbsent("orgid", String.valueOf(org instanceof DynamicObject ? ((DynamicObject) org).getPkValue() : org));
            }
            if (object.containsProperty("skssqq") && object.getDate("skssqq") != null) {
                params.putIfAbsent("skssqq", DateUtils.format(object.getDate("skssqq")));
            }
            if (object.containsProperty("skssqz") && object.getDate("skssqz") != null) {
                params.putIfAbsent("skssqz", DateUtils.format(object.getDate("skssqz")));
            }
            setExtendCustomParams(params, object);
        }
        param.setCustomParams(params);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<String> types = getTemplateTypeList();
        if (!types.isEmpty()) {
            e.getQFilters().add(new QFilter("templatetype", "in", types).or(new QFilter("templatetype.number", "in", types)));
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (!"billno".equals(args.getFieldName()) || !(args.getHyperLinkClickEvent().getSource() instanceof BillList)) {
            return;
        }
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        if (row == null) {
            return;
        }
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), list.getEntityId());
        if (declare == null) {
            return;
        }
        args.setCancel(true);
        Object template = declare.containsProperty("templatetype") ? declare.get("templatetype") : null;
        // the row's template type: its text, or the number of the template it refers to
        String type = template instanceof DynamicObject ? ((DynamicObject) template).getString("number")
                : template != null ? template.toString() : getQuerytype(null);
        showDeclarePage(type, new HashMap<>(), null, declare);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String key = evt.getOperateKey();
        if ("new".equals(key)) {
            showDeclarePage(getQuerytype(key), new HashMap<>(), null, null);
        } else if ("viewflowchart".equals(key)) {
            BillList list = getControl(LIST);
            ListSelectedRow row = list == null ? null : list.getCurrentSelectedRowInfo();
            if (row == null) {
                getView().showErrorNotification("请选择一条数据。");
                return;
            }
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            WorkflowServiceHelper.viewFlowchart(getView().getPageId(), row.getPrimaryKeyValue(), openStyle);
        }
    }
}
