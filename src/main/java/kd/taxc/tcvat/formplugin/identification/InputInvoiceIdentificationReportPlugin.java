/*
 * Drives the input-invoice identification report: it handles drill-down clicks on report rows,
 * toolbar refresh and selection, and the sign, undo-sign and auto-sign operations. A hyperlink
 * click opens the detail sign list modally for the clicked invoice. Before a sign operation, the
 * selected rows are checked for an empty tax organisation. After any operation, auto-sign opens
 * its own dialog with the organisations cached on the page. Every other key goes through
 * doOperation, which acts on the selected report rows, then logs the step and opens the next modal
 * form.
 */
package kd.taxc.tcvat.formplugin.identification;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportList;
import kd.taxc.bdtaxr.common.adapter.ReportListAdapter;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.identification.InvoiceIdentificationService;
import kd.taxc.tcvat.formplugin.identification.abstraction.AbstractInvoiceIdentification;

import org.apache.commons.lang3.ObjectUtils;

public class InputInvoiceIdentificationReportPlugin extends AbstractInvoiceIdentification implements HyperLinkClickListener {
    private static Log logger = LogFactory.getLog(InputInvoiceIdentificationReportPlugin.class);
    public static final String BUTTON_REFRESH = "refresh";
    private static final String BUTTON_UNSIGN_KEY = "undosign";
    private static final String BUTTON_SIGN_KEY = "sign";
    /**
     * Joins an org id and a tax period into the dataMap key that is removed when that org's VAT
     * for the period is already declared.
     */
    private static final String FIELD_SEPARATER = ",";
    /**
     * Default form opened for signing; doOperation swaps it for the rollout query frame when the
     * caller's page is the rollout sign list.
     */
    private static final String INPUT_INVOICE_SING_FORM_ID = "tcvat_invoice_sign_dialog";

    @Override
    public void registerListener(EventObject e) {
        ReportList reportlist = (ReportList) this.getView().getControl("reportlistap");
        reportlist.addHyperClickListener(this);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Writes the caption into this view's own custom-params map, which the private overload
        // then fills further and hands to the child form, so caption, invoice keys and source
        // travel together.
        Map<String, Object> customMap = this.getView().getFormShowParameter().getCustomParams();
        customMap.put("customCaption", ResManager.loadKDString("进项标识明细列表", "InputInvoiceIdentificationReportPlugin_0", "taxc-tcvat"));
        this.hyperLinkClick(hyperLinkClickEvent, "tcvat_input_sign_list", this.getView(), this);
    }

    private void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent, String pageName, IFormView view, IFormPlugin plugin) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        Map<String, Object> customMap = view.getFormShowParameter().getCustomParams();
        List<String> invoicePkIdList = new ArrayList<>();
        // For the input sign list, the invoice key is the code and number joined, e.g. code "A1"
        // and number "0002" give "A10002"; any other page uses the row id.
        if (pageName.equals("tcvat_input_sign_list")) {
            invoicePkIdList.add(rowData.get("invoicecode") + rowData.getString("invoiceno"));
        } else {
            invoicePkIdList.add(rowData.getString("id"));
        }
        customMap.put("invoicePkIdList", invoicePkIdList);
        customMap.put("source", "signdetail");
        // Rows typed "count" are total rows, so only a tip is shown; the params above have already
        // been written into the shared map by then.
        if ("count".equals(rowData.getString("type"))) {
            view.showTipNotification(ResManager.loadKDString("合计列的数值不可以点击下钻。", "InputInvoiceIdentificationReportPlugin_2", "taxc-tcvat"));
        } else {
            PageShowCommon.showForm(ShowType.Modal, pageName, view, customMap, plugin);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (StringUtils.equals(itemKey, BUTTON_REFRESH)) {
            ReportList reportlist = (ReportList) this.getControl("reportlistap");
            reportlist.refresh();
            // Clearing entry state after the refresh drops any selection left over from before the
            // reload.
            reportlist.clearEntryState();
        } else if (StringUtils.equals(itemKey, "selectall")) {
            ReportList reportlist = (ReportList) this.getControl("reportlistap");
            int size = reportlist.getReportModel().getRowCount();
            if (size <= 0) {
                return;
            }
            // Row indexes here start at 1, so a report of 3 rows selects [1, 2, 3]; an empty
            // report returned above without selecting anything.
            reportlist.selectRows(IntStream.rangeClosed(1, size).toArray(), 1);
        } else if (StringUtils.equals(itemKey, "cancelall")) {
            ReportList reportlist = (ReportList) this.getControl("reportlistap");
            reportlist.clearEntryState();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only a Donothing operation with key "sign" is checked; every other operation passes
        // through unchanged.
        if (args.getSource() instanceof Donothing && "sign".equals(((Donothing) args.getSource()).getOperateKey())) {
            //标识操作
            ReportList reportlist = (ReportList) this.getView().getControl("reportlistap");
            DynamicObjectCollection rowCollection = ReportListAdapter.getSelectedRow(reportlist);
            // One selected row with an empty org cancels the whole sign operation, not just that
            // row.
            boolean hasEmptyOrg = rowCollection.stream().anyMatch(e -> ObjectUtils.isEmpty(e.get("org")));
            if (hasEmptyOrg) {
                this.getView().showErrorNotification(ResManager.loadKDString("标识失败，选中发票中税务组织为空，请检查发票。", "InputInvoiceIdentificationReportPlugin_1", "taxc-tcvat"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        logger.info("satrt InputInvoiceIdentificationReportPlugin afterDoOperation");
        long start = System.currentTimeMillis();
        // The parent handler runs first, before this plugin opens any dialog.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if (StringUtils.equals(operateKey, "autosign")) {
            Map<String, Object> params = new HashMap<>();
            // The organisations come from the page cache under "orgs", which this class reads but
            // never writes.
            params.put("selected_org", this.getView().getPageCache().get("orgs"));
            PageShowCommon.showForm(ShowType.Modal, "tcvat_invoice_auto_sign", this.getView(), params, this);
        } else {
            // Every key other than auto-sign goes here; doOperation acts only on "sign" and
            // "undosign" and otherwise just logs its timing.
            this.doOperation(afterDoOperationEventArgs, "tcvat_input_sign_list", this.getView(), this.getPageCache(), this);
        }
        logger.info("end InputInvoiceIdentificationReportPlugin afterDoOperation，耗时:{}", System.currentTimeMillis() - start);
    }

    /**
     * Reads the selected report rows and, for sign, drops groups whose VAT is already declared
     * before opening the sign dialog; for undo-sign, it reopens the given page with parameters
     * built by the service.
     */
    private void doOperation(AfterDoOperationEventArgs afterDoOperationEventArgs, String pageName, IFormView view, IPageCache pageCache, IFormPlugin plugin) {
        logger.info("satrt InputInvoiceIdentificationReportPlugin doOperation");
        long start = System.currentTimeMillis();
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        ReportList reportlist = (ReportList) view.getControl("reportlistap");
        DynamicObjectCollection rowCollection = ReportListAdapter.getSelectedRow(reportlist);
        IReportListModel model = reportlist.getReportModel();
        if (StringUtils.equals(itemKey, BUTTON_SIGN_KEY)) {
            if (rowCollection.size() == 0) {
                view.showErrorNotification(ResManager.loadKDString("请先选择需要标识的数据。", "InputInvoiceIdentificationReportPlugin_3", "taxc-tcvat"));
                return;
            }

            // With a null report model, nothing is shown and no dialog opens.
            if (null != model) {
                //当前期间
                String currentTaxPeriod = DateUtils.format(new Date(), "yyyy-MM");
                //按组织和期间分组的发票数据
                Map<String, DynamicObjectCollection> dataMap = new HashMap<>();
                // dataMap, orgMap and taxPeriodMap act as out-parameters: queryZzsSbb fills the
                // invoice groups and org names and may replace the current period, which is read
                // back on the next lines.
                Map<String, String> orgMap = new HashMap<>(rowCollection.size());
                Map<String, String> taxPeriodMap = new HashMap<>(16);
                taxPeriodMap.put("currentTaxPeriod", currentTaxPeriod);
                //校验组织期间是否申报
                DynamicObjectCollection declareDataCollection = InvoiceIdentificationService.queryZzsSbb(rowCollection, model, pageName, taxPeriodMap, dataMap, orgMap);
                currentTaxPeriod = taxPeriodMap.get("currentTaxPeriod");

                if (declareDataCollection.size() > 0) {
                    for (DynamicObject declareData : declareDataCollection) {
                        String orgid = declareData.getString("org");
                        // With exactly one declaration record, a declared status aborts the whole
                        // sign operation.
                        if (declareDataCollection.size() == 1) {
                            if (StringUtils.equals("declared", declareData.getString("declarestatus"))) {
                                view.showErrorNotification(String.format(ResManager.loadKDString("“%1$s”所属期“%2$s”的增值税已申报，不允许操作进项标识。", "InputInvoiceIdentificationReportPlugin_4", "taxc-tcvat"),
                                        orgMap.get(orgid), currentTaxPeriod));
                                return;
                            }
                        } else if (declareDataCollection.size() > 1) {
                            if (StringUtils.equals("declared", declareData.getString("declarestatus"))) {
                                view.showErrorNotification(String.format(ResManager.loadKDString("“%1$s”所属期“%2$s”的增值税已申报，不允许操作进项标识。", "InputInvoiceIdentificationReportPlugin_4", "taxc-tcvat"),
                                        orgMap.get(orgid), currentTaxPeriod));
                                dataMap.remove(orgid + FIELD_SEPARATER + currentTaxPeriod);
                            }
                        }
                    }
                }
                String subPageName = INPUT_INVOICE_SING_FORM_ID;
                if ("tcvat_rollout_sign_list".equals(pageName)) {
                    subPageName = "tcvat_rollout_query_frame";
                }
                Map<String, Object> customParams = InvoiceIdentificationService.buildCustomParams(pageName, dataMap, currentTaxPeriod);
                String operateName = ResManager.loadKDString("进项标识", "InputInvoiceIdentificationReportPlugin_5", "taxc-tcvat");
                String operateDescription = ResManager.loadKDString("进项发票标识弹窗打开成功。", "InputInvoiceIdentificationReportPlugin_6", "taxc-tcvat");
                // An operation log entry is written before the dialog is shown.
                OperatorDialogUtils.operateDialog("zzs", "tcvat_invoice_identity", operateName, operateDescription);
                PageShowCommon.showForm(ShowType.Modal, subPageName, view, customParams, plugin);
            }

        } else if (StringUtils.equals(itemKey, BUTTON_UNSIGN_KEY)) {//取消标识
            // Undo-sign does nothing, without any message, when the report has no rows; only an
            // empty selection on a non-empty report is reported.
            if (null != model && model.getRowCount() > 0) {
                if (rowCollection.size() == 0) {
                    view.showErrorNotification(ResManager.loadKDString("请先选择需要标识的数据。", "InputInvoiceIdentificationReportPlugin_3", "taxc-tcvat"));
                    return;
                }
                // The service builds the parameters from the selected rows, and the same page name
                // is reopened modally with them.
                Map<String, Object> customParams = InvoiceIdentificationService.undosign(rowCollection, pageName);
                String operateName = ResManager.loadKDString("取消标识", "InputInvoiceIdentificationReportPlugin_7", "taxc-tcvat");
                String operateDescription = ResManager.loadKDString("取消明细弹窗打开成功。", "InputInvoiceIdentificationReportPlugin_8", "taxc-tcvat");
                OperatorDialogUtils.operateDialog("zzs", "tcvat_invoice_identity", operateName, operateDescription);
                PageShowCommon.showForm(ShowType.Modal, pageName, view, customParams, plugin);
            }
        }
        logger.info("end InputInvoiceIdentificationReportPlugin doOperation，耗时:{}", System.currentTimeMillis() - start);
    }

}
