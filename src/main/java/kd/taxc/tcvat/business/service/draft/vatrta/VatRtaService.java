/*
 * Backs the RTA comparison draft with lookups and list-opening parameters, and keeps no state of
 * its own. Org selection makes two service calls: the first finds the orgs the user may view, and
 * the second narrows them to general taxpayers. The linked-document queries share periodFilter and
 * queryIds, and queryPayRecordIds runs on the return ids from querySbbIds. processJtdMsg turns a
 * provision-bill OperationResult into log entries and a summary text. The two builders return
 * ListShowParameter objects that open a list in a new main tab.
 */
package kd.taxc.tcvat.business.service.draft.vatrta;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

/**
 * The VAT RTA (accrual, return and payment comparison) draft tcvat_rta_query: its records, the
 * general-taxpayer orgs a user may use, and the documents it links to (accrual drafts, returns,
 * payment records, provision bills).
 */
public class VatRtaService {

    private static final String VAT_RTA = "tcvat_rta_query";
    private static final String SJJT_DRAFT = "tcvat_sjjt_draft_query";
    private static final String DECLARE_LIST = "tcvat_zzs_declare_list";
    private static final String PAY_RECORD = "bdtaxr_pay_record";
    /** The tax provision bill (accrual bill) list. */
    private static final String PROVISION_BILL = "tctb_taxprovision";
    /** Permission item "view". */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    /** The general-taxpayer tax orgs the user may see in the app's form. */
    public List<Long> queryYbnsrOrgIdsWithPerm(long userId, String appId, String entityId) {
        // Asks for the taxpayer orgs on which the user holds the view permission within the given
        // app and form.
        TaxResult<List<Long>> permOrgs = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(userId,
                appId, entityId, VIEW_PERM_ITEM);
        // Any failed, null or empty result ends here with a new empty list, so callers never
        // receive null and the second call is never made with no orgs.
        if (permOrgs == null || !permOrgs.isSuccess() || permOrgs.getData() == null || permOrgs.getData().isEmpty()) {
            return new ArrayList<>();
        }
        TaxResult<List<Long>> ybnsrOrgs = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(permOrgs.getData());
        // Unlike the first check, an empty list passes through here and gives an empty copy.
        if (ybnsrOrgs == null || !ybnsrOrgs.isSuccess() || ybnsrOrgs.getData() == null) {
            return new ArrayList<>();
        }
        // Copies the data so the caller can change the list without touching the result object's
        // list.
        return new ArrayList<>(ybnsrOrgs.getData());
    }

    /** The RTA draft with this id, or null. */
    public DynamicObject loadSingleVatRta(Long id) {
        // Checks existence first, so a null or unknown id gives null from this method before
        // loadSingle is called.
        if (id == null || !QueryServiceHelper.exists(VAT_RTA, new QFilter[]{new QFilter("id", "=", id)})) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, VAT_RTA);
    }

    /** The RTA draft (id, generatebusinessdoc) with this bill number, or null. */
    public DynamicObject queryOneVatRtaByBillno(String billno) {
        if (StringUtils.isBlank(billno)) {
            return null;
        }
        // Reads only id, billno and generatebusinessdoc into a query row rather than a fully
        // loaded record.
        return QueryServiceHelper.queryOne(VAT_RTA, "id,billno,generatebusinessdoc",
                new QFilter[]{new QFilter("billno", "=", billno)});
    }

    /** Ids of the org's accrual drafts of the template inside the period. */
    public List<Long> querySjjtDraftIds(long orgId, String templateType, Date skssqq, Date skssqz) {
        // Org and template type are always filtered; periodFilter then adds whichever period
        // bounds are given.
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("templatetype", "=", templateType));
        return queryIds(SJJT_DRAFT, periodFilter(filter, skssqq, skssqz));
    }

    /** Ids of the org's VAT returns of the taxpayer type inside the period. */
    public List<Long> querySbbIds(long orgId, String taxPayerType, Date skssqq, Date skssqz) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("type", "=", taxPayerType));
        return queryIds(DECLARE_LIST, periodFilter(filter, skssqq, skssqz));
    }

    /** Ids of the payment records of the org's VAT returns (of the taxpayer type) inside the period. */
    public List<Long> queryPayRecordIds(long orgId, String taxPayerType, Date skssqq, Date skssqz) {
        List<Long> sbbIds = querySbbIds(orgId, taxPayerType, skssqq, skssqz);
        // With no returns there is nothing to match, so it stops before building an in filter on
        // an empty list.
        if (sbbIds.isEmpty()) {
            return new ArrayList<>();
        }
        // Payment records link to returns through sbbid.
        return queryIds(PAY_RECORD, new QFilter("sbbid", "in", sbbIds));
    }

    /**
     * The message of a provision-bill operation (create or delete): how many drafts succeeded and
     * which failed. Each processed bill is written to the operation log. Blank when nothing was done.
     */
    public String processJtdMsg(OperationResult operationResult, String entityId, String operateName) {
        // A null result gives a blank message and writes no log entries.
        if (operationResult == null) {
            return "";
        }
        // The success count is the size of the success pk ids, zero when they are null; errors
        // keep only non-null infos with non-blank messages.
        int success = operationResult.getSuccessPkIds() == null ? 0 : operationResult.getSuccessPkIds().size();
        List<String> errors = new ArrayList<>();
        if (operationResult.getAllErrorOrValidateInfo() != null) {
            for (IOperateInfo info : operationResult.getAllErrorOrValidateInfo()) {
                if (info != null && StringUtils.isNotBlank(info.getMessage())) {
                    errors.add(info.getMessage());
                }
            }
        }
        // Each bill number in the result is logged under the zzs key with the success text. This
        // happens before the blank check, so logging occurs even when the message comes out blank.
        Map<Object, String> billNos = operationResult.getBillNos();
        if (billNos != null) {
            for (String billno : billNos.values()) {
                OperatorDialogUtils.operateDialog("zzs", entityId, operateName,
                        String.format(ResManager.loadKDString("编码:%1$s%2$s成功。", "VatRtaService_0", "taxc-tcvat", new Object[0]),
                                billno, operateName));
            }
        }
        // Blank only when nothing succeeded and no error message survived.
        if (success == 0 && errors.isEmpty()) {
            return "";
        }
        // Example: operateName 删除, three successes and errors A and B give 删除成功3条。失败2条：A；B, with
        // the errors joined by a full-width semicolon.
        String msg = String.format(ResManager.loadKDString("%1$s成功%2$s条。", "VatRtaService_1", "taxc-tcvat", new Object[0]),
                operateName, success);
        if (!errors.isEmpty()) {
            msg = msg + String.format(ResManager.loadKDString("失败%1$s条：%2$s", "VatRtaService_2", "taxc-tcvat", new Object[0]),
                    errors.size(), String.join("；", errors));
        }
        return msg;
    }

    /**
     * The provision-bill list of the org and tax system made from the draft with this bill number,
     * for the tax types with the given numbers (comma separated).
     */
    public ListShowParameter getProvistonBillPageParameter(String appId, String orgId, String taxSystemId, String billno,
            String taxTypeNumbers) {
        // Opens the provision-bill list as a bos_list page in a new main tab of the given app.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(PROVISION_BILL);
        parameter.setFormId("bos_list");
        parameter.setAppId(appId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        List<QFilter> filters = new ArrayList<>(4);
        // Blank org or tax system ids add no filter; non-blank ones must parse as long, or
        // Long.parseLong throws NumberFormatException.
        if (StringUtils.isNotBlank(orgId)) {
            filters.add(new QFilter("taxorg", "=", Long.parseLong(orgId)));
        }
        if (StringUtils.isNotBlank(taxSystemId)) {
            filters.add(new QFilter("taxsystem", "=", Long.parseLong(taxSystemId)));
        }
        // Added even when billno is blank.
        filters.add(new QFilter("entitynumber", "=", billno));
        // The numbers are split on commas with no trimming, so 001,002 gives two values, while a
        // space after a comma stays part of the next value.
        if (StringUtils.isNotBlank(taxTypeNumbers)) {
            filters.add(new QFilter("taxtype.number", "in", Arrays.asList(taxTypeNumbers.split(","))));
        }
        parameter.getListFilterParameter().setQFilters(filters);
        return parameter;
    }

    /** The list of the entity showing just the given records, opened in a new tab. */
    public ListShowParameter getJointSearchParameter(String entityName, List<Long> ids, Map<String, Object> customParams) {
        // Unlike the provision-bill list, no app id is set here.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entityName);
        parameter.setFormId("bos_list");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // A null id list becomes an empty one so the filter can still be built; the filter list is
        // a fresh ArrayList so later code can add to it.
        parameter.getListFilterParameter().setQFilters(new ArrayList<>(Collections.singletonList(
                new QFilter("id", "in", ids == null ? new ArrayList<Long>() : ids))));
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        return parameter;
    }

    /**
     * Adds the lower bound on skssqq and the upper bound on skssqz only when they are given. With
     * both bounds, a record counts only if its whole period lies inside, so one starting before
     * skssqq is left out even if it overlaps.
     */
    private static QFilter periodFilter(QFilter filter, Date skssqq, Date skssqz) {
        if (skssqq != null) {
            filter.and(new QFilter("skssqq", ">=", skssqq));
        }
        if (skssqz != null) {
            filter.and(new QFilter("skssqz", "<=", skssqz));
        }
        return filter;
    }

    /**
     * Queries only the id column and returns the ids in query order; no rows give an empty list.
     */
    private static List<Long> queryIds(String entity, QFilter filter) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, "id", new QFilter[]{filter});
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList());
    }
}
