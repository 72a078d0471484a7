/*
 * Backs a list of prepay input invoices. It limits rows by invoice type, fills the deduction and
 * split columns from three invoice entities, and runs four batch actions: assigning invoices to a
 * prepay project, clearing that assignment, marking them as split, and clearing the split mark.
 * Each page fetch collects the serial numbers of its rows, queries the three invoice entities and
 * stores the results in invoiceMap, which packageData then reads cell by cell. Actions follow a
 * fixed path: beforeDoOperation checks the selection and cancels on failure, and afterDoOperation
 * opens a project picker, asks for confirmation or dispatches directly. closedCallBack and
 * confirmCallBack dispatch the remaining actions, and taskEndCallBack reports the finished task
 * and refreshes the list. Every dispatched parameter map carries a callbackid so the end callback
 * can tell which action finished.
 */
package kd.taxc.tcvat.formplugin.invoice;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.Donothing;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.prepay.invoice.PrepayInvoiceService;
import kd.taxc.tcvat.business.service.prepay.invoice.PrepayRimInvoiceSignCalcTask;
import kd.taxc.tcvat.formplugin.dispatch.AbstractDispatchListPlugin;

import org.apache.commons.collections.CollectionUtils;

/**
 * @title 预缴项目进项发票管理
 */
public class PrepayInputInvoiceListPlugin extends AbstractDispatchListPlugin {
    // 预缴项目信息
    private static final String TCVAT_PREPAY_PROJECT_INFO = "tcvat_prepay_project_info";
    /**
     * Entity queried alongside the ordinary and special invoice entities when filling the
     * deduction and split columns.
     */
    private static final String RIM_INV_ELECTRIC = "rim_inv_electric";
    /**
     * Project id that means no project. It is sent as "0" when an assignment is cleared, and
     * compared with a row's loaded project id to find unassigned rows.
     */
    private static final Long NO_PROJECT = 0L;
    /**
     * Split flag values. They are compared with the list the service returns and sent as splittag;
     * "true" marks a split and the other constant clears it.
     */
    private static final String CONFIRM_SPLIT = "true";
    private static final String CANCEL_SPILIT = "false";
    /**
     * Operate keys of the four actions. Each key is also the callback id for the picker, the
     * confirm dialogs and the finished task, so renaming one must keep all of those uses in step.
     */
    private static final String BTN_SIGN_KEY = "projectsign";
    private static final String BTN_UNSIGN_KEY = "cancelprojectsign";
    private static final String BTN_SPLIT_KEY = "splitinvoice";
    private static final String BTN_CANCEL_SPLIT_KEY = "cancelsplitinvoice";
    /**
     * Maps serial number to column values for the page last fetched. getInvoiceMap rebuilds it on
     * each data fetch and packageData reads it, so a serial number found in none of the three
     * entities keeps its default display.
     */
    private Map<String, Map<String, Object>> invoiceMap = new HashMap<>();

    /**
     * The three field lists are the same. Each must include serial_no, because it is the map key,
     * and split, because addInvoiceMap reads it.
     */
    private static final String ORDINARY_SELECT_FIELD = "serial_no,total_deduct,remain_deduct,split";
    private static final String SPECIAL_SELECT_FIELD = "serial_no,total_deduct,remain_deduct,split";
    private static final String ELECTRIC_SELECT_FIELD = "serial_no,total_deduct,remain_deduct,split";

    /**
     * Service behind the selection checks: same org or project, empty project, split flags, and
     * whether an invoice has been deducted in a prepay application.
     */
    private PrepayInvoiceService prepayInvoiceService;

    public PrepayInputInvoiceListPlugin() {
        prepayInvoiceService = new PrepayInvoiceService();
    }


    /**
     * 设置查询条件
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Sets a default of "0" only on the invoice_status common filter, stopping at the first
        // column with that field name; other columns keep their own defaults.
        super.filterContainerInit(args);
        List<FilterColumn> commonFilters = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn commonFilter : commonFilters) {
            String fieldName = commonFilter.getFieldName();
            if ("invoice_status".equals(fieldName)) {
                commonFilter.setDefaultValues(new Object[]{"0"});
                break;
            }
        }
    }

    /**
     * 设置过滤条件
     *
     * @param evt
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        // Every fetch is narrowed to these six invoice type numbers and to rows whose delete field
        // is "1". Both filters are added to whatever the user has chosen.
        Set<String> invoiceTypeList = Sets.newHashSet("1", "2", "3", "4", "26", "27");
        evt.getQFilters().add(new QFilter("invoice_type.number", "in", invoiceTypeList));
        evt.getQFilters().add(new QFilter("delete", "=", "1"));
    }

    /**
     * Copies total and remaining deduction into invoiceMap under serial_no, plus split when the
     * entity is one of the three listed. With the three calls made in getInvoiceMap every entity
     * qualifies, so split is always stored. A serial number found twice keeps the values from the
     * later call, so electric overrides special, which overrides ordinary.
     */
    private void addInvoiceMap(String invoiceType, DynamicObjectCollection collection) {
        boolean isSplit = false;
        if ("rim_inv_ordinary".equals(invoiceType)
                || "rim_inv_special".equals(invoiceType)
                || "rim_inv_electric".equals(invoiceType)) {
            isSplit = true;
        }
        // Copied into an effectively final local so the lambda can read it.
        boolean finalIsSplit = isSplit;
        collection.stream().forEach(e -> {
            Map<String, Object> map = new HashMap<>();
            map.put("total_deduct", e.getBigDecimal("total_deduct"));
            map.put("remain_deduct", e.getBigDecimal("remain_deduct"));
            if (finalIsSplit) {
                map.put("split", e.getString("split"));
            }
            invoiceMap.put(e.getString("serial_no"), map);
        });
    }


    /**
     * 重写ListDataProvider
     *
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the default provider so that each page fetch, after loading its rows, refreshes
        // invoiceMap for just those row ids before the list formats the cells.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                // An empty page skips all queries and leaves the previous page's entries in
                // invoiceMap; no row reads them, since there are none.
                if (CollectionUtils.isNotEmpty(rows)) {
                    List<Long> ids = rows.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                    getInvoiceMap(ids);
                }
                return rows;
            }
        });
    }

    /**
     * Turns the list ids into serial numbers with one query, then runs one query per invoice
     * entity filtered by those serial numbers, giving four queries per page.
     */
    private void getInvoiceMap(List<Long> list) {
        DynamicObjectCollection query = QueryServiceHelper.query("tcvat_prepay_in_invoice",
                "serial_no", new QFilter[]{new QFilter("id", "in", list)});
        List<String> serialNoList = (List<String>) query.stream().map(e -> e.getString("serial_no")).collect(Collectors.toList());
        DynamicObjectCollection ordinaryCollection = QueryServiceHelper.query("rim_inv_ordinary",
                ORDINARY_SELECT_FIELD,
                new QFilter[]{new QFilter("serial_no", "in", serialNoList)});
        DynamicObjectCollection specialCollection = QueryServiceHelper.query("rim_inv_special",
                SPECIAL_SELECT_FIELD,
                new QFilter[]{new QFilter("serial_no", "in", serialNoList)});
        DynamicObjectCollection electricCollection = QueryServiceHelper.query(RIM_INV_ELECTRIC,
                ELECTRIC_SELECT_FIELD,
                new QFilter[]{new QFilter("serial_no", "in", serialNoList)});
        // Cleared only after all three queries have returned, then filled in the order ordinary,
        // special, electric, which decides which values win on a shared serial number.
        invoiceMap.clear();
        addInvoiceMap("rim_inv_ordinary", ordinaryCollection);
        addInvoiceMap("rim_inv_special", specialCollection);
        addInvoiceMap(RIM_INV_ELECTRIC, electricCollection);
    }


    /**
     * 格式化扣除金额及分包标识列的显示值
     *
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Runs once per cell. Only the total_deduct, remain_deduct and split columns are
        // overridden, and only when the row's serial number was found for the current page.
        String serialNo = e.getRowData().getString("serial_no");
        Map<String, Object> map = invoiceMap.get(serialNo);
        if (null != map) {
            AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
            if ("total_deduct".equals(columnDesc.getKey())) {
                // In DecimalFormat terms the pattern groups thousands and shows two fixed decimals
                // plus one optional. For example, 1234.5 would read 1,234.50 and 0.125 would read
                // 0.125.
                e.setFormatValue(BigDecimalUtil.format(map.get("total_deduct"), ",##0.00#"));
            } else if ("remain_deduct".equals(columnDesc.getKey())) {
                e.setFormatValue(BigDecimalUtil.format(map.get("remain_deduct"), ",##0.00#"));
            } else if ("split".equals(columnDesc.getKey())) {
                e.setFormatValue(map.get("split"));
            }
        }
    }


    /**
     * 执行操作之前判断
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The selected primary keys are reloaded from the database, so every check below works on
        // stored org, project, type and status values rather than on list cells.
        BillList billlist = getControl("billlistap");
        List<Object> list = billlist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObject[] selectRows = BusinessDataServiceHelper.load("tcvat_prepay_in_invoice",
                "id,org,org.id,project,invoice_type.number,invoice_type,invoice_code,invoice_no,serial_no,invoice_status",
                new QFilter[]{new QFilter("id", "in", list)});
        // Computed once. Assigning requires it to be true, and split marking requires it to be
        // false.
        boolean isAllEmpty = prepayInvoiceService.isAllEmptyProject(selectRows);

        // 导出时必须选择数据
        if ("exportlist_expt".equals(((FormOperate) args.getSource()).getOperateKey())) {
            if (CollectionUtils.isEmpty(list)) {
                getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。",
                        "PrepayInputInvoiceListPlugin_8", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // 未选择数据时取消操作（刷新除外）
        if (selectRows.length <= 0 && !(args.getSource() instanceof Refresh)) {
            args.setCancel(true);
            return;
        }

        // 如果按钮为 归集至项目
        if (args.getSource() instanceof Donothing
                && (BTN_SIGN_KEY).equals(((Donothing) args.getSource()).getOperateKey())) {
            // Assigning requires a single org across the selection and no row already assigned;
            // the one project picked later is applied to all selected ids.
            boolean isSame = prepayInvoiceService.isSame(selectRows, "org");
            if (!isSame) {
                getView().showErrorNotification(ResManager.loadKDString("请勿跨组织选择数据。",
                        "PrepayInputInvoiceListPlugin_0", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!isAllEmpty) {
                getView().showErrorNotification(ResManager.loadKDString("存在已归集至项目的发票，请勿重复归集。",
                        "PrepayInputInvoiceListPlugin_1", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 作废发票不支持归集至项目
            invoiceStatusCheck(args, selectRows);

        } else if (args.getSource() instanceof Donothing
                && (BTN_UNSIGN_KEY).equals(((Donothing) args.getSource()).getOperateKey())) {

            // A null project or a project id of 0 both count as unassigned. The || short-circuits,
            // so the second scan runs only when every row has a project object and cannot meet a
            // null.
            if (Arrays.stream(selectRows).anyMatch(e -> null == e.getDynamicObject("project"))
                    || Arrays.stream(selectRows).filter(e -> NO_PROJECT == e.getDynamicObject("project").getLong("id")).count() > 0) {
                getView().showErrorNotification(ResManager.loadKDString("已有发票未标识，请勿重复取消归集。",
                        "PrepayInputInvoiceListPlugin_2", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 校验发票是否已在预缴申请单中扣除
            if (prepayInvoiceService.isPushPrepayApplication(list)) {
                getView().showErrorNotification(ResManager.loadKDString("发票已在预缴申请单中扣除，不支持取消归集。",
                        "PrepayInputInvoiceListPlugin_16", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }


            // 判断是否已标识分包
            List<String> splitList = prepayInvoiceService.containsSplit(selectRows);
            // Rows still flagged "true" block clearing, so the split has to be cleared before the
            // project assignment.
            if (!splitList.isEmpty() &&
                    splitList.contains(CONFIRM_SPLIT)) {
                getView().showErrorNotification(ResManager.loadKDString("所选择的发票“分包标识”=“是”，请先“取消分包”。",
                        "PrepayInputInvoiceListPlugin_32", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

        } else if (args.getSource() instanceof Donothing
                && (BTN_SPLIT_KEY).equals(((Donothing) args.getSource()).getOperateKey())) {

            // 判断相同项目
            boolean isSame = prepayInvoiceService.isSame(selectRows, "project");
            // Split marking requires one project across the selection and at least one assigned
            // row. The later scan then rejects any row whose project id is 0.
            if (!isSame) {
                getView().showErrorNotification(ResManager.loadKDString("请选择相同的“预缴项目名称”的发票数据。",
                        "PrepayInputInvoiceListPlugin_11", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 判断所选发票是否均未归集至项目
            if (isAllEmpty) {
                getView().showErrorNotification(ResManager.loadKDString("请将所选的发票“归集至项目”。",
                        "PrepayInputInvoiceListPlugin_30", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 判断是否已标识分包
            List<String> splitList = prepayInvoiceService.containsSplit(selectRows);
            if (!splitList.isEmpty() &&
                    splitList.contains(CONFIRM_SPLIT)) {
                // When one row is already split, the message refers to the invoice; with several
                // rows the message refers to the project, even if only one of them is split.
                if (selectRows.length == 1) {
                    getView().showErrorNotification(ResManager.loadKDString("所选择的发票已标识分包。",
                            "PrepayInputInvoiceListPlugin_28", "taxc-tcvat", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                getView().showErrorNotification(ResManager.loadKDString("所选择项目已标识分包。",
                        "PrepayInputInvoiceListPlugin_27", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 判断是否都为预缴归集的数据
            if (Arrays.stream(selectRows).filter(e -> NO_PROJECT == e.getDynamicObject("project").getLong("id")).count() > 0) {
                getView().showErrorNotification(ResManager.loadKDString("存在发票未进行项目标识，请先标识项目。",
                        "PrepayInputInvoiceListPlugin_7", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 判断预缴项目是否支持分包
            long prepayProjectId = selectRows[0].getDynamicObject("project").getLong("id");
            // A project missing from the project info entity cancels with a hint to check that it
            // is in use. Otherwise its split field must be "1" for marking to go ahead.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCVAT_PREPAY_PROJECT_INFO,
                    "split",
                    new QFilter[]{new QFilter("id", "=", prepayProjectId)});
            if (null == dynamicObject) {
                getView().showErrorNotification(ResManager.loadKDString("请检查所选发票的项目是否为在用的预缴项目。",
                        "PrepayInputInvoiceListPlugin_12", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (!"1".equals(dynamicObject.getString("split"))) {
                getView().showErrorNotification(ResManager.loadKDString("所选发票归属的项目不支持分包，如需分包，请到“预缴项目信息”重新选择“是否对外分包”。",
                        "PrepayInputInvoiceListPlugin_13", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 作废发票不支持归集至项目
            invoiceStatusCheck(args, selectRows);
        } else if (args.getSource() instanceof Donothing
                && (BTN_CANCEL_SPLIT_KEY).equals(((Donothing) args.getSource()).getOperateKey())) {
            // 判断相同项目
            boolean isSame = prepayInvoiceService.isSame(selectRows, "project");
            if (!isSame) {
                getView().showErrorNotification(ResManager.loadKDString("请选择相同的“预缴项目名称”的发票数据。",
                        "PrepayInputInvoiceListPlugin_11", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            // 判断是否已标识分包
            List<String> splitList = prepayInvoiceService.containsSplit(selectRows);
            // A single row must already be flagged "true". With several rows every flag must be
            // "true", so a mix of split and unsplit rows is refused.
            if (selectRows.length == 1 && !splitList.contains(CONFIRM_SPLIT)) {
                getView().showErrorNotification(ResManager.loadKDString("所选择发票未标识分包，无需取消分包。",
                        "PrepayInputInvoiceListPlugin_31", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }
            if (selectRows.length > 1 && !splitList.stream().allMatch(flag -> CONFIRM_SPLIT.equals(flag))) {
                getView().showErrorNotification(ResManager.loadKDString("仅支持“分包标识”=“是”的数据，所选择的发票存在不符合条件的数据，请重新选择。",
                        "PrepayInputInvoiceListPlugin_33", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
                return;
            }

            // 已扣除发票无法取消分包，按发票类型筛选后校验是否已在预缴申请单中扣除
            List<Object> idList =  Arrays.stream(selectRows)
                    .filter(e -> 961639304377984000L == (e.getDynamicObject("invoice_type").getLong("id"))
                            || 961640097369875456L == (e.getDynamicObject("invoice_type").getLong("id"))
                            || 961634333825754112L == (e.getDynamicObject("invoice_type").getLong("id"))
                            || 961639799666521088L == (e.getDynamicObject("invoice_type").getLong("id"))
                            || 1376129501813207040L == (e.getDynamicObject("invoice_type").getLong("id"))
                            || 1376129725579325440L == (e.getDynamicObject("invoice_type").getLong("id")))
                    .map(e -> e.getLong("id")).collect(Collectors.toList());
            // Last check, so cancelling needs no return.
            if (prepayInvoiceService.isPushPrepayApplication(idList)) {
                getView().showErrorNotification(ResManager.loadKDString("已扣除的发票不支持取消分包。",
                        "PrepayInputInvoiceListPlugin_17", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 作废发票校验
     *
     * @param args
     * @param selectRows
     */
    private void invoiceStatusCheck(BeforeDoOperationEventArgs args, DynamicObject[] selectRows) {
        // A single row with invoice_status "2" cancels the whole operation. parallel only spreads
        // the scan; the result matches a sequential anyMatch.
        boolean annulInvoiceStatus = Arrays.stream(selectRows).parallel().anyMatch(s -> "2".equals(s.getString("invoice_status")));
        if (annulInvoiceStatus) {
            getView().showErrorNotification(ResManager.loadKDString("存在作废发票,不支持归集至项目。",
                    "PrepayInputInvoiceListPlugin_15", "taxc-tcvat", new Object[0]));
            args.setCancel(true);
        }
    }

    /**
     * Runs only for operations not cancelled above. Assigning and split marking continue at once,
     * while both clearing actions first ask for confirmation and dispatch in confirmCallBack.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        BillList billlist = getControl("billlistap");
        List<Object> list = billlist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

        // 如果按钮为 归集至项目
        if (args.getSource() instanceof Donothing
                && (BTN_SIGN_KEY).equals(((Donothing) args.getSource()).getOperateKey())) {
            // Opens the project list as a single-select picker, limited to the selected rows' orgs
            // and to projects whose projectstatus is not "close". Closing it calls closedCallBack
            // with action id projectsign.
            ListShowParameter parameter = ShowFormHelper.createShowListForm(TCVAT_PREPAY_PROJECT_INFO, false, 0);
            DynamicObjectCollection selectRows = QueryServiceHelper.query("tcvat_prepay_in_invoice",
                    "org,org.id,project", new QFilter[]{new QFilter("id", "in", list)});
            List<Long> ids = selectRows.stream().map(e -> e.getLong("org.id")).collect(Collectors.toList());
            QFilter idFliter = new QFilter("org", "in", ids).and("projectstatus", "!=", "close");
            ListFilterParameter filterParameter = new ListFilterParameter(Collections.singletonList(idFliter), null);
            parameter.setListFilterParameter(filterParameter);
            parameter.setCloseCallBack(new CloseCallBack(this, BTN_SIGN_KEY));
            getView().showForm(parameter);
        } else if (args.getSource() instanceof Donothing
                && (BTN_UNSIGN_KEY).equals(((Donothing) args.getSource()).getOperateKey())) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BTN_UNSIGN_KEY, this);
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("取消归集后，所选数据的预缴项目名称将被清空，请确认取消归集吗？", "PrepayInputInvoiceListPlugin_4",
                                    "taxc-tcvat", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);
            // 如果按钮为 分包标识
        } else if (args.getSource() instanceof Donothing
                && (BTN_SPLIT_KEY).equals(((Donothing) args.getSource()).getOperateKey())) {
            // Split marking sends serial numbers rather than ids, with splittag "true", and
            // dispatches without a confirm dialog.
            DynamicObjectCollection selectRows = QueryServiceHelper.query("tcvat_prepay_in_invoice",
                    "invoice_type,invoice_code,invoice_no,serial_no", new QFilter[]{new QFilter("id", "in", list)});
            List<String> invoiceList = selectRows.stream().map(e -> e.getString("serial_no")).collect(Collectors.toList());
            // 提交异步任务

            Map<String, Object> customParams = new HashMap<>();
            customParams.put("callbackid", BTN_SPLIT_KEY);
            customParams.put("data", invoiceList);
            customParams.put("splittag", CONFIRM_SPLIT);
            this.dispatch(customParams);

            // 如果按钮为 取消分包标识
        } else if (args.getSource() instanceof Donothing
                && (BTN_CANCEL_SPLIT_KEY).equals(((Donothing) args.getSource()).getOperateKey())) {
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(BTN_CANCEL_SPLIT_KEY, this);
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("取消分包后，所选数据的分包标识将被清空，确认取消分包吗？", "PrepayInputInvoiceListPlugin_10",
                                    "taxc-tcvat", new Object[0]), MessageBoxOptions.OKCancel, confirmCallBackListener);


        }
    }

    /**
     * CallBack回调方法
     *
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The picker's selected rows come back as return data, and null means it closed without a
        // choice, so nothing is dispatched. Only the first returned row is used, looked up again
        // by primary key. Its id is sent as a string together with the list's currently selected
        // ids.
        super.closedCallBack(evt);
        String itemKey = evt.getActionId();
        if (BTN_SIGN_KEY.equals(itemKey)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            if (null != returnData) {
                DynamicObject prepayProject = QueryServiceHelper.queryOne(TCVAT_PREPAY_PROJECT_INFO, "id,name",
                        new QFilter[]{new QFilter("id", "=", returnData.get(0).getPrimaryKeyValue())});
                // 提交异步任务
                BillList billlist = getControl("billlistap");
                List<Object> list = billlist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("callbackid", BTN_SIGN_KEY);
                customParams.put("data", list);
                customParams.put("projectid", prepayProject.getString("id"));
                this.dispatch(customParams);
            }
        }
    }


    /**
     * The message box result must be Yes for either callback to dispatch; any other answer does
     * nothing. Clearing the project sends ids with project id "0". Clearing the split sends serial
     * numbers with splittag "false", matching what afterDoOperation sends when marking.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        Map<String, Object> customParams = new HashMap<>();
        if (BTN_UNSIGN_KEY.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                BillList billlist = getControl("billlistap");
                List<Object> list = billlist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                // 提交异步任务
                customParams.put("callbackid", BTN_UNSIGN_KEY);
                customParams.put("data", list);
                customParams.put("projectid", NO_PROJECT.toString());
                this.dispatch(customParams);
            }
        } else if (BTN_CANCEL_SPLIT_KEY.equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                BillList billlist = getControl("billlistap");
                List<Object> list = billlist.getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                DynamicObjectCollection selectRows = QueryServiceHelper.query("tcvat_prepay_in_invoice", "serial_no",
                        new QFilter[]{new QFilter("id", "in", list)});
                List<String> invoiceList = selectRows.stream().map(e -> e.getString("serial_no")).collect(Collectors.toList());
                // 提交异步任务
                customParams.put("callbackid", BTN_CANCEL_SPLIT_KEY);
                customParams.put("data", invoiceList);
                customParams.put("splittag", CANCEL_SPILIT);
                this.dispatch(customParams);
            }
        }
    }


    @Override
    protected void taskEndCallBack(TaskInfo taskInfo) {
        String data = taskInfo.getData();
        // The task data is parsed from JSON into a map, and only its callbackid is read to pick
        // the outcome.
        Map<String, String> customs = (Map<String, String>) SerializationUtils.fromJsonString(data, Map.class);
        String callbackid = customs.get("callbackid");
        // Each matched action shows a success notification, calls operateDialog with that action's
        // title and result text, and refreshes the list. An unknown callbackid does nothing.
        if (BTN_SIGN_KEY.equals(callbackid)) {
            getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "PrepayInputInvoiceListPlugin_5", "taxc-tcvat", new Object[0]));
            OperatorDialogUtils.operateDialog("zzs",
                    "tcvat_prepay_in_invoice",
                    ResManager.loadKDString("归集至项目",
                            "PrepayInputInvoiceListPlugin_24", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("归集成功。",
                            "PrepayInputInvoiceListPlugin_25", "taxc-tcvat", new Object[0]));

            this.getView().invokeOperation("refresh");
        }

        if (BTN_UNSIGN_KEY.equals(callbackid)) {
            getView().showSuccessNotification(ResManager.loadKDString("取消成功。",
                    "PrepayInputInvoiceListPlugin_6", "taxc-tcvat", new Object[0]));
            OperatorDialogUtils.operateDialog("zzs",
                    "tcvat_prepay_in_invoice",
                    ResManager.loadKDString("取消归集",
                            "PrepayInputInvoiceListPlugin_20", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("取消归集成功。",
                            "PrepayInputInvoiceListPlugin_21", "taxc-tcvat", new Object[0]));
            this.getView().invokeOperation("refresh");
        }

        if (BTN_CANCEL_SPLIT_KEY.equals(callbackid)) {
            getView().showSuccessNotification(ResManager.loadKDString("取消成功。",
                    "PrepayInputInvoiceListPlugin_6", "taxc-tcvat", new Object[0]));
            OperatorDialogUtils.operateDialog("zzs",
                    "tcvat_prepay_in_invoice",
                    ResManager.loadKDString("取消分包", "PrepayInputInvoiceListPlugin_22", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("取消分包成功。",
                            "PrepayInputInvoiceListPlugin_23", "taxc-tcvat", new Object[0]));
            this.getView().invokeOperation("refresh");
        }

        if (BTN_SPLIT_KEY.equals(callbackid)) {
            // Split marking refreshes first and notifies afterwards; the other three actions
            // notify first.
            this.getView().invokeOperation("refresh");

            getView().showSuccessNotification(ResManager.loadKDString("操作成功。",
                    "PrepayInputInvoiceListPlugin_5", "taxc-tcvat", new Object[0]));
            OperatorDialogUtils.operateDialog("zzs",
                    "tcvat_prepay_in_invoice",
                    ResManager.loadKDString("分包标识",
                            "PrepayInputInvoiceListPlugin_19", "taxc-tcvat", new Object[0]),
                    ResManager.loadKDString("预缴项目进项发票分包标识成功。",
                            "PrepayInputInvoiceListPlugin_18", "taxc-tcvat", new Object[0]));
        }
    }

    /**
     * Job name and progress caption for dispatched tasks.
     */
    @Override
    protected String getJobName() {
        return ResManager.loadKDString("预缴项目进项发票任务", "PrepayInputInvoiceListPlugin_3", "taxc-tcvat", new Object[0]);
    }

    @Override
    protected String getCaption() {
        return ResManager.loadKDString("执行进度", "PrepayInputInvoiceListPlugin_9", "taxc-tcvat", new Object[0]);
    }

    /**
     * One task class serves all four actions, which are told apart by callbackid and the other
     * params placed in each map.
     */
    @Override
    protected String getTaskClassName() {
        return PrepayRimInvoiceSignCalcTask.class.getName();
    }
}
