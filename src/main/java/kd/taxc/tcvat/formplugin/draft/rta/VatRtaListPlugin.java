/*
 * List plugin for the records (vatRta) that back the TSD001 report model. When the filter panel
 * opens, the org filter defaults to the user's current org if it is among the permitted orgs
 * returned by queryYbnsrOrgIdsWithPerm, and to the first permitted org otherwise. F7 org selection
 * is limited to those same orgs. afterDoOperation dispatches on the operation key. The three view
 * keys open linked lists for the one selected record. newjtd and deletejtd show a message built by
 * the service. checkjtd opens a provision bill page and logs failed bills. Any other key goes to
 * the parent, except submit, unsubmit, audit and unaudit.
 */
package kd.taxc.tcvat.formplugin.draft.rta;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.vatrta.VatRtaService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class VatRtaListPlugin extends AbstractDeclareReportMultiQueryListPlugin {

    /**
     * One service instance serves every handler here: it runs org permission lookups, record
     * loading, id queries and form parameter building.
     */
    private VatRtaService service = new VatRtaService();


    /**
     * Listed next to "VAT_RTA" in getTemplateTypeList.
     */
    public static final String VAT_RTA_HZ = "VAT_RTA_HZ";

    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            // Only the column whose field is "org.name" gets a default. Every other filter column
            // is left untouched.
            if ("org.name".equals(column.getFieldName())) {
                long userId = RequestContext.get().getCurrUserId();
                String entityid = ((ListView) getView()).getBillFormId();
                String appid = getView().getFormShowParameter().getAppId();
                List<Long> orgIds = service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
                long orgId = RequestContext.get().getOrgId();
                // Example: current org 100 with permitted [200, 100] gives 100. Current org 100
                // with [200, 300] gives 200. An empty list sets no default and writes nothing to
                // the page cache.
                if (orgIds.contains(orgId)) {
                    String orgid = String.valueOf(orgId);
                    column.setDefaultValue(orgid);
                    // The chosen org is stored as a string under the page cache key "orgid".
                    getPageCache().put("orgid", orgid);
                } else {
                    if (CollectionUtils.isNotEmpty(orgIds)) {
                        String orgid = String.valueOf(orgIds.get(0));
                        column.setDefaultValue(orgid);
                        getPageCache().put("orgid", orgid);
                    }
                }
            }
        }
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The field name is compared ignoring case, so "ORG.ID" also matches. The filter uses the
        // same permitted-org lookup as filterContainerInit.
        if ("org.id".equalsIgnoreCase(args.getFieldName())) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = ((ListView) getView()).getBillFormId();
            String appid = getView().getFormShowParameter().getAppId();
            List<Long> orgIds = service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
            QFilter orgQfilter = new QFilter("id", "in", orgIds);
            args.getQfilters().add(orgQfilter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        BillList billList = (BillList) this.getControl("billlistap");
        // All three view operations share one path, which needs exactly one selected row. With
        // zero rows or several rows it shows an error and returns before the list is refreshed.
        if ("viewjtdraft".equals(operateKey) || "viewsbb".equals(operateKey) || "viewsjjnd".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            if (selectedRows.size() != 1) {
                getView().showErrorNotification(ResManager.loadKDString("请选择一条数据。", "VatRtaListPlugin_0", "taxc-tcvat"));
                return;
            }
            Long primaryKeyValue = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject vatRta = service.loadSingleVatRta(primaryKeyValue);
            // A missing record, org or period also returns early, with no message and no refresh.
            if (vatRta == null) return;
            DynamicObject org = vatRta.getDynamicObject("org");
            Date skssqq = vatRta.getDate("skssqq");
            Date skssqz = vatRta.getDate("skssqz");
            if (org == null || skssqq == null || skssqz == null) return;

            // The taxpayer type comes from the record's own org and period, not from the filter.
            // If it is blank, none of the three views opens, but the list is still refreshed.
            Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(org.getString("id"), skssqq, skssqz);
            String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");

            if (StringUtils.isNotBlank(taxpayertype)) {
                List<Long> ids;
                if ("viewjtdraft".equals(operateKey)) {
                    // The template type is built from the taxpayer type. For example, type "X"
                    // gives "draft_X_sjjt". The same value is also passed to the opened query
                    // page.
                    String templatetype = "draft_" + taxpayertype + "_sjjt";
                    ids = service.querySjjtDraftIds(org.getLong("id"), templatetype, skssqq, skssqz);
                    Map<String, Object> cusMap = new HashMap<>();
                    cusMap.put("draftpurpose", "sjjt");
                    cusMap.put("templatetype", templatetype);
                    showJointSearch("tcvat_sjjt_draft_query", ids, cusMap);
                } else if ("viewsbb".equals(operateKey)) {
                    ids = service.querySbbIds(org.getLong("id"), taxpayertype, skssqq, skssqz);
                    showJointSearch("tcvat_zzs_declare_list", ids, Collections.emptyMap());
                } else {
                    ids = service.queryPayRecordIds(org.getLong("id"), taxpayertype, skssqq, skssqz);
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("menu", "pay");
                    showJointSearch("bdtaxr_pay_record", ids, customParams);
                }
            }
        } else if ("newjtd".equals(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            String operateName = ((Donothing) evt.getSource()).getOperateName().getLocaleValue();
            OperationResult operationResult = evt.getOperationResult();

            String msg = service.processJtdMsg(operationResult,entityId,operateName);
            if(StringUtils.isNotBlank(msg)) {
                this.getView().showSuccessNotification(msg);
            }

        }else if("deletejtd".equals(operateKey) && evt.getOperationResult().isSuccess()){
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            String operateName = ((Donothing) evt.getSource()).getOperateName().getLocaleValue();
            OperationResult operationResult = evt.getOperationResult();

            String msg = service.processJtdMsg(operationResult,entityId,operateName);

            if(StringUtils.isNotBlank(msg)) {
                this.getView().showSuccessNotification(msg);
            }

        }else if (StringUtil.equals(operateKey,"checkjtd") && evt.getOperationResult().isSuccess()) {
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            String operateName = ((Donothing) evt.getSource()).getOperateName().getLocaleValue();

            // Every bill number in the result that did not succeed is treated as a failure. Only the
            // first one is named in the logged description.
            Map<Object, String> billNosMap = evt.getOperationResult().getBillNos();
            Collection<String> billNos = billNosMap.values();
            // The copy holds every bill number in the result. The bills that succeeded are then
            // removed from it.
            List<String> resultbillNos = new ArrayList<>(billNos);

            List<Object> ids = evt.getOperationResult().getSuccessPkIds();
            if (ids != null) {
                // Example: bill numbers {1:"A", 2:"B", 3:"C"} with successes [1, 3] leave ["B"].
                // Only the first matching entry is removed for each id.
                ids.forEach(id -> resultbillNos.remove(billNosMap.get(id)));
            }

            if(ObjectUtils.isNotEmpty(ids)) {
                // Only the first successful id is loaded. It provides the org, tax system and bill
                // number for the provision bill page.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityId);
                String appid = getView().getFormShowParameter().getAppId();

                ListShowParameter parameter = service.getProvistonBillPageParameter(appid,dynamicObject.getString("org.id"),dynamicObject.getString("taxsystem.id"),
                        dynamicObject.getString("billno"),String.join(",",Lists.newArrayList("001","006","019","020")));

                this.getView().showForm(parameter);

                // This branch names the log entry after the loaded object's entity type. The
                // branch below uses the entityId of the operation instead.
                String billEntity = dynamicObject.getDataEntityType().getName();

                if (resultbillNos.size() > 0) {
                    String operateDescription =String.format(ResManager.loadKDString("查看计提单失败。（编码:%s）", "VatRtaListPlugin_1", "taxc-tcvat")
                            ,resultbillNos.get(0));
                    OperatorDialogUtils.operateDialog("zzs", billEntity, operateName, operateDescription);
                }
            }else{
                // With no successes, no page opens. Only the first failed bill number is logged.
                if (resultbillNos.size() > 0) {
                    String operateDescription =String.format(ResManager.loadKDString("查看计提单失败。（编码:%s）", "VatRtaListPlugin_2", "taxc-tcvat")
                            ,resultbillNos.get(0));
                    OperatorDialogUtils.operateDialog("zzs", entityId, operateName, operateDescription);
                }
            }

        } else if (!"submit".equals(operateKey) && !"unsubmit".equals(operateKey)
                && !"audit".equals(operateKey) && !"unaudit".equals(operateKey)) {
            super.afterDoOperation(evt);
        }
        // Runs after every branch, except the early returns in the view path.
        billList.refresh();

    }

    /**
     * Opens the linked list only when there are ids. Otherwise it shows a "no data" error.
     */
    private void showJointSearch(String entityName, List<Long> linkQueryPkIds, Map<String, Object> customParams) {
        if (CollectionUtils.isNotEmpty(linkQueryPkIds)) {
            getView().showForm(service.getJointSearchParameter(entityName, linkQueryPkIds, customParams));
        } else {
            getView().showErrorNotification(ResManager.loadKDString("查无数据。", "VatRtaListPlugin_3", "taxc-tcvat"));
        }
    }

    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    protected List<String>  getTemplateTypeList(){
        // The template types this list covers are "VAT_RTA" and VAT_RTA_HZ.
        return Arrays.asList("VAT_RTA",VAT_RTA_HZ);
    }
}
