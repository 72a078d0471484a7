/*
 * List of output invoice records that lets users attach selected invoices to a prepayment project
 * or remove that link. Both the filter panel and the query only allow invoicestatus "0" or "3".
 * Attaching runs in several steps: beforeDoOperation checks the selection and that it covers one
 * org, afterDoOperation checks the org again and checks for existing projects before opening a
 * project list, and closedCallBack passes the invoice ids and the chosen project id to the base
 * class's dispatch. The overrides at the end supply the job name, progress caption and task class
 * for that dispatch, and taskEndCallBack reports the result. Cancelling clears the project field
 * and saves straight away, and clicking an invoice number opens the invoice viewer if its metadata
 * exists.
 */
package kd.taxc.tcvat.formplugin.invoice;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.prepay.PrepayProjectService;
import kd.taxc.tcvat.business.service.prepay.invoice.PrepaySimInvoiceSignCalcTask;
import kd.taxc.tcvat.formplugin.dispatch.AbstractDispatchListPlugin;

public class OutputInvoiceSignListPlugin extends AbstractDispatchListPlugin {


    public static final String PROJECT_SIGN_BTN = "projectsignbtn";
    public static final String PROJECT_SIGN_CANCEL_BTN = "cancelsignbtn";
    /**
     * Read only in the pre-operation org check; the later steps and the cancel flow read
     * SIM_VATINVOICE_OUTPUT_SIG instead.
     */
    public static final String OUTPUT_SIGN_ENTITY = "tcvat_output_sign";
    public static final String SIM_VATINVOICE_OUTPUT_SIG = "sim_vatinvoice_output_sig";
    public static final String ORG = "org";
    public static final String ID = "id";
    public static final int FIRST_INDEX = 0;
    public static final String PROJECT_FIELDS = "id,project";
    public static final String PROJECT = "project";
    public static final int NOT_ROWS = 0;
    public static final int ONE_ORG = 1;
    public static final int ONE_SELECTION = 1;
    /**
     * A project value equal to this means the invoice has no project yet.
     */
    public static final Long ZERO = 0L;

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            String fieldName = filterColumn.getFieldName();
            if ("invoicestatus".equals(fieldName)) {
                CommonFilterColumn column = (CommonFilterColumn) filterColumn;
                // Keeps only the combo options "0" and "3", matching the status filter that
                // setFilter adds, so the panel never offers a status the list cannot show.
                column.setComboItems(column.getComboItems().stream().filter(c -> Arrays.asList("0", "3").contains(c.getValue())).collect(Collectors.toList()));
            }
        }
        List<FilterColumn> schemeFilterColumns = args.getSchemeFilterColumns();
        for (FilterColumn filterColumn : schemeFilterColumns) {
            String fieldName = filterColumn.getFieldName();
            if ("invoicestatus".equals(fieldName)) {
                SchemeFilterColumn column = (SchemeFilterColumn) filterColumn;
                // Same trimming for the scheme filter panel as for the common one above.
                column.setComboItems(column.getComboItems().stream().filter(c -> Arrays.asList("0", "3").contains(c.getValue())).collect(Collectors.toList()));
            }
        }

    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(PROJECT_SIGN_BTN, PROJECT_SIGN_CANCEL_BTN);
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        if (mainOrgQFilter != null) {
            // rebuild the main org filter as an "in" filter over the selected orgs
            List<Long> orgList = null;
            Object value = mainOrgQFilter.getValue();
            // The main org value comes either as a List or as a Long array; an array is copied
            // into a list before the filter is rebuilt.
            if (value instanceof List) {
                orgList = (List<Long>) mainOrgQFilter.getValue();
            } else if (value.getClass().isArray()) {
                orgList = Lists.newArrayList((Long[]) value);
            }
            if (orgList != null) {
                // Any other value shape leaves the original main org filter untouched.
                e.setMainOrgQFilter(new QFilter(mainOrgQFilter.getProperty(), "in", orgList));
            }
        }
        // Added on every query, whatever the user picked in the filter panel.
        e.getQFilters().add(new QFilter("invoicestatus", "in", Arrays.asList("0", "3")));

    }

    /**
     * Empty and with no super call, so none of the parent's item-click handling runs.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }


    @Override
    public void beforeBindData(EventObject e) {
        // Stores the Boolean as the text "true" or "false"; billListHyperLinkClick compares
        // against that text.
        getPageCache().put("hasImcMd", MetadataUtil.metaIsExist("sim_invoice_show").toString());
    }


    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Default handling is cancelled for every hyperlink column, so clicking any column other
        // than invoiceno does nothing.
        args.setCancel(true);
        if ("invoiceno".equals(args.getFieldName())) {

            // The form is blocked only on an explicit "false"; a missing cache entry lets it open.
            if ("false".equals(getPageCache().get("hasImcMd"))) {
                this.getView().showErrorNotification(ResManager.loadKDString("发票查看失败，请更新发票云元数据。", "OutputInvoiceSignListPlugin_10", "taxc-tcvat", new Object[]{}));
                return;
            }

            // The clicked row's primary key is passed to the viewer under the key "id".
            Object pkid = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent()).getCurrentRow().getPrimaryKeyValue();

            FormShowParameter formShowParameter = new FormShowParameter();


            formShowParameter.setFormId("sim_invoice_show");
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
            map.put("id", pkid);
            formShowParameter.setCustomParams(map);
            this.getView().showForm(formShowParameter);
            return;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if (PROJECT_SIGN_BTN.equals(operate.getOperateKey())) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            if (listSelectedRows.size() == NOT_ROWS) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "OutputInvoiceSignListPlugin_0", "taxc-tcvat", new Object[]{}));
                args.setCancel(true);
                return;
            }
            if (listSelectedRows.size() == ONE_SELECTION) {
                List<Long> orgList = new ArrayList<>();
                Object id = listSelectedRows.get(0).getPrimaryKeyValue();
                DynamicObject dynamicObject = QueryServiceHelper.queryOne(OUTPUT_SIGN_ENTITY, ORG, new QFilter[]{new QFilter(ID, "=", Long.valueOf(String.valueOf(id)))});
                orgList.add(null != dynamicObject ? dynamicObject.getLong(ORG) : Long.valueOf("0"));
            } else {
                // When several rows are selected, their ids are parsed to Long and the distinct
                // orgs of those rows are collected.
                ArrayList<Long> ids = new ArrayList<>();
                listSelectedRows.forEach(row -> ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue()))));
                DynamicObjectCollection collection = QueryServiceHelper.query(OUTPUT_SIGN_ENTITY, ORG, new QFilter[]{new QFilter(ID, "in", ids)});
                List<Long> orgList = collection.stream().map(obj -> obj.getLong(ORG)).distinct().collect(Collectors.toList());
                // For example, three rows from orgs 1, 1 and 2 give two distinct orgs, so the
                // operation is cancelled.
                if (orgList.size() > ONE_ORG) {
                    getView().showErrorNotification(ResManager.loadKDString("不允许跨组织选择数据。", "OutputInvoiceSignListPlugin_1", "taxc-tcvat", new Object[]{}));
                    args.setCancel(true);
                    return;
                }
            }
        } else if (PROJECT_SIGN_CANCEL_BTN.equals(operate.getOperateKey())) {
            BillList billList = getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();

            // Cancelling needs at least one selected row; no org check is made for it.
            if (listSelectedRows.size() == 0) {
                getView().showErrorNotification(ResManager.loadKDString("请先选择需要取消标识的数据。", "OutputInvoiceSignListPlugin_3", "taxc-tcvat", new Object[]{}));
                args.setCancel(true);
                return;
            }

        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        super.afterDoOperation(afterDoOperationEventArgs);
        if (PROJECT_SIGN_BTN.equals(operate.getOperateKey())) {

            BillList billList = getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();

            // The selection is read again here, and orgid and project come from the invoice entity
            // rather than from OUTPUT_SIGN_ENTITY.
            DynamicObjectCollection projects = QueryServiceHelper.query(SIM_VATINVOICE_OUTPUT_SIG, "orgid," + PROJECT,
                    new QFilter[]{
                            new QFilter(ID, "in", listSelectedRows.getPrimaryKeyValues()),
                    });

            // A second org check on this entity's orgid; on failure the project list is never
            // opened.
            long distinctCount = projects.stream().map(e -> e.getLong("orgid")).distinct().count();

            if (distinctCount > 1) {
                getView().showErrorNotification(ResManager.loadKDString("请选择同一核算组织的发票。", "OutputInvoiceSignListPlugin_9", "taxc-tcvat", new Object[]{}));
                return;
            }

            // Any selected invoice whose project is not 0 blocks the whole batch.
            List<DynamicObject> project = projects.stream().filter(e -> !ZERO.equals(e.getLong(PROJECT))).collect(Collectors.toList());

            if (!project.isEmpty()) {
                getView().showErrorNotification(ResManager.loadKDString("发票已归集。", "OutputInvoiceSignListPlugin_7", "taxc-tcvat", new Object[]{}));
                return;
            }


            ListShowParameter parameter = PrepayProjectService.openProjectList(listSelectedRows.getPrimaryKeyValues());
            // The callback key PROJECT_SIGN_BTN is what routes the chosen project into
            // closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, PROJECT_SIGN_BTN));
            getView().showForm(parameter);
        } else if (PROJECT_SIGN_CANCEL_BTN.equals(operate.getOperateKey())) {

            BillList billList = getControl("billlistap");
            ListSelectedRowCollection listSelectedRows = billList.getSelectedRows();
            int emptyRows = 0;
            int notEmptyRows = 0;
            int successRows = 0;
            int failRows = 0;
            ArrayList<Long> ids = new ArrayList<>();
            ArrayList<DynamicObject> cacelIds = new ArrayList<>();
            listSelectedRows.forEach(row -> ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue()))));
            // Only the id and project fields are loaded, which is all the save below needs to
            // change; ids that are not found add to neither counter.
            DynamicObject[] collection = BusinessDataServiceHelper.load(SIM_VATINVOICE_OUTPUT_SIG, ID + "," + PROJECT, new QFilter[]{new QFilter(ID, "in", ids)});
            // clear the project of invoices that have one; the rest count as failed
            for (int i = 0; i < collection.length; i++) {
                DynamicObject dynamicObject = collection[i];
                // A row with a project counts as cancelled and gets project 0; a row without one
                // counts as failed and is not saved.
                if (dynamicObject.get(PROJECT) != null) {
                    dynamicObject.set(PROJECT, 0);
                    cacelIds.add(dynamicObject);
                    notEmptyRows++;
                } else {
                    emptyRows++;
                }
            }

            // The cleared rows are saved in this call, before the list is refreshed.
            SaveServiceHelper.save(cacelIds.toArray(new DynamicObject[0]));


            // For example, five rows of which three have a project produce the message with 3
            // cancelled and 2 failed; when none are empty, a plain success note is shown instead.
            if (emptyRows == 0) {
                getView().showSuccessNotification(ResManager.loadKDString("取消成功。", "OutputInvoiceSignListPlugin_4", "taxc-tcvat", new Object[]{}));
                OperatorDialogUtils.operateDialog("zzs", SIM_VATINVOICE_OUTPUT_SIG, ResManager.loadKDString("取消归集", "OutputInvoiceSignListPlugin_13", "taxc-tcvat", new Object[]{}),
                        ResManager.loadKDString("预缴项目销项发票取消归集成功。", "OutputInvoiceSignListPlugin_11", "taxc-tcvat", new Object[]{}));
            } else {
                successRows = notEmptyRows;
                failRows = emptyRows;
                String msg = String.format(ResManager.loadKDString("取消成功%1$d行,取消失败%2$d行。", "OutputInvoiceSignListPlugin_5", "taxc-tcvat", new Object[]{}), successRows, failRows);
                this.getView().showMessage(msg);
                OperatorDialogUtils.operateDialog("zzs", SIM_VATINVOICE_OUTPUT_SIG, ResManager.loadKDString("取消归集", "OutputInvoiceSignListPlugin_13", "taxc-tcvat", new Object[]{}), msg);
            }

            // The list is refreshed and the selection cleared so the cleared projects show up.
            billList.refreshData();
            billList.clearSelection();
            return;

        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (PROJECT_SIGN_BTN.equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            // An empty return means the project list was closed without choosing a project, so
            // nothing is dispatched.
            if (CollectionUtils.isEmpty(returnData)) {
                return;
            }
            // Only the first returned row is used as the target project, and its key must be a
            // Long for the cast to succeed.
            ListSelectedRow row = returnData.get(FIRST_INDEX);
            Long primaryKeyValue = (Long) row.getPrimaryKeyValue();
            BillList billList = getControl("billlistap");
            // The invoice ids come from the list selection at the moment the project list closes,
            // not from when the operation started.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();

            Map<String, Object> customParams = new HashMap<>();
            customParams.put("callbackid", PROJECT_SIGN_BTN);
            customParams.put("data", selectedRows.getPrimaryKeyValues());
            customParams.put("projectid", primaryKeyValue);

            // The callbackid, data and projectid parameters go to the base class's dispatch.
            dispatch(customParams);
        }
    }

    /**
     * Called when the dispatched task ends; it reports success, logs the operation, refreshes the
     * list and clears the selection.
     */
    @Override
    protected void taskEndCallBack(TaskInfo taskInfo) {
        this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "OutputInvoiceSignListPlugin_6", "taxc-tcvat", new Object[]{}));
        OperatorDialogUtils.operateDialog("zzs", SIM_VATINVOICE_OUTPUT_SIG, ResManager.loadKDString("归集至项目", "OutputInvoiceSignListPlugin_14", "taxc-tcvat", new Object[]{}),
                String.format(ResManager.loadKDString("归集成功。", "OutputInvoiceSignListPlugin_12", "taxc-tcvat", new Object[]{})));
        BillList billList = getControl("billlistap");
        billList.refresh();
        billList.clearSelection();
    }


    @Override
    protected String getJobName() {
        return ResManager.loadKDString("预缴项目销项发票任务", "OutputInvoiceSignListPlugin_15", "taxc-tcvat", new Object[]{});
    }


    @Override
    protected String getCaption() {
        return ResManager.loadKDString("执行进度", "OutputInvoiceSignListPlugin_16", "taxc-tcvat", new Object[]{});
    }


    @Override
    protected String getTaskClassName() {
        // The task class for the dispatched job, given by its fully qualified name.
        return PrepaySimInvoiceSignCalcTask.class.getName();
    }
}
