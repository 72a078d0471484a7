/*
 * Supports a policy-confirmation draft form. It fills the deduction-rate dropdown from assist data
 * and, for a new record, copies the rate from an earlier draft into the model and page cache. It
 * derives the default for the bqsfsyjzzc flag from the relief policy type, from a declared annual
 * enterprise income tax return, or from an earlier draft, in that order. It also locks the input
 * fields in read-only mode. Resetting a draft updates its status and deletes the data of every
 * non-policy engine inside a single transaction.
 */
package kd.taxc.tcvat.business.service.account;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.TcvatTaxcOrgGroupCommonBusiness;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class PolicyConfirmService {
    private static final Log LOGGER = LogFactory.getLog(PolicyConfirmService.class);
    private static final String ORGID_KEY = "orgid";
    /**
     * Assist data code used to look up the deduction rates offered in the dropdown.
     */
    public static final String ASSIST_DEDUCTION_RATE_CODE = "0001_01";
    private static final String DEDUCTION_RATE = "deductionrate";
    private static final String BQSFSYJZZC = "bqsfsyjzzc";
    /**
     * A start month from 1 to 6 counts as the first half of the year when choosing which annual
     * return to read.
     */
    private static final int FIRSTHALFYEAR = 6;
    /**
     * Used as the value set of an "in" filter on the return type, so only annual returns of this
     * type are found.
     */
    private static final Set<String> QYSDSNB = Sets.newHashSet("qysdsnb");
    /**
     * 赋值可扣除比例选项
     */
    public static ArrayList<ComboItem> setDeductionRateSelectValue(String draftpurpose , Map<String, Object> customParams, IFormView getView, IDataModel getModel, IPageCache getPageCache, QFilter preDateFilter){
        ArrayList<ComboItem> items = new ArrayList<>();
        // The "N" option is always first, ahead of the rates read from assist data.
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不适用","PolicyConfirmService_0","taxc-tcvat",new Object[0])), "N"));

        BillShowParameter formShowParameter = (BillShowParameter) getView.getFormShowParameter();
        String orgId = (String) formShowParameter.getCustomParam(ORGID_KEY);
        String startDate = (String) customParams.get("skssqq");
        String endDate = (String) customParams.get("skssqz");
        // 查询辅助资料
        List<String> deductionRateList = AssistService.queryAssistParams(ASSIST_DEDUCTION_RATE_CODE, orgId, startDate, endDate);
        for (String deductionRate : deductionRateList) {
            // Each assist value is a fraction shown as a whole percent. For example, "0.09" gives
            // 9.0 and the option "9%". The int cast truncates, so "0.095" also shows as "9%". A
            // value that is not numeric throws a NumberFormatException.
            double rate = Double.parseDouble(deductionRate) * 100;
            items.add(new ComboItem(new LocaleString(((int)rate + "%")), ((int)rate + "%")));
        }
        // 默认值赋值
        if (formShowParameter.getPkId() == null || formShowParameter.getPkId().equals(0)) {
            setRateDefaultValue(draftpurpose, customParams, orgId, getModel, getPageCache, preDateFilter);
        }
        return items;
    }

    /**
     * 默认值赋值
     */
    public static void setRateDefaultValue(String draftpurpose, Map<String, Object> customParams, String orgId,IDataModel getModel, IPageCache getPageCache, QFilter preDateFilter){
        QFilter q1 = new QFilter(ORGID_KEY, "=", Long.parseLong(orgId));
        QFilter q2 = new QFilter("draftpurpose", "=", draftpurpose);
        // The entity is named by the "page" custom parameter. preDateFilter comes from the caller
        // and limits which earlier draft supplies the rate.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(String.valueOf(customParams.get("page")), DEDUCTION_RATE, new QFilter[]{q1, preDateFilter, q2});
        if (dynamicObject == null) {
            return;
        }
        String deductionRate = dynamicObject.getString(DEDUCTION_RATE);
        // The rate is written both to the page cache and to the model, so later form events can
        // read it from the cache.
        getPageCache.put(DEDUCTION_RATE, deductionRate);
        getModel.setValue(DEDUCTION_RATE, deductionRate);
    }

    /**
     * 查询 bqsfsyjzzc 默认值
     */
    public static String queryBqsfsyjzzcDefaultValue(String draftpurpose, String entityName, long orgId, String startDate, String endDate, QFilter preDateFilter) {
        Date start = DateUtils.stringToDate(startDate);
        String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(orgId, start, DateUtils.stringToDate(endDate), false);
        String bqsfsyjzzc = null;
        // For a "gtgsh" relief policy type, compared without regard to case, the flag is "1" and
        // no return or draft is queried.
        if ("gtgsh".equalsIgnoreCase(reliefPolicyType)) {
            bqsfsyjzzc = "1";
        } else {
            int monthOfDate = DateUtils.getMonthOfDate(start);
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(start);
            DynamicObject xxwl = null;
            DynamicObjectCollection sbb;
            // For a period starting in month 3 of year Y, the annual return whose period starts on
            // the first day of Y-2 is used. For month 8, the return starting on the first day of
            // Y-1 is used.
            if (monthOfDate <= FIRSTHALFYEAR) {
                // 上半年取前两个年度
                 sbb = querySbbid(DateUtils.addYear(firstDateOfYear, -2), orgId);
            } else {
                sbb = querySbbid(DateUtils.addYear(firstDateOfYear, -1), orgId);
            }
            if (CollectionUtils.isNotEmpty(sbb)) {
                // Only the first declared return found is used.
                Long sbbId = sbb.get(0).getLong("id");
                xxwl = queryQysdsWlqy(sbbId);
                if (!Objects.isNull(xxwl)) {
                    bqsfsyjzzc = xxwl.getString("xxwlqy");
                }
                LOGGER.info("根据申报表id{}查询出109小型微利企业的数据为{}", sbbId, xxwl);
            }
            // The fallback runs only when no return was found or the return has no flag row. A row
            // whose flag is empty does not trigger it.
            if (CollectionUtils.isEmpty(sbb) || Objects.isNull(xxwl)) {
                // In month 7 the earlier-draft fallback is skipped, so the method returns null
                // here.
                if (Objects.equals(monthOfDate, 7)) {
                    return bqsfsyjzzc;
                }
                //未取到企业所得税年报数据时，取已有草稿中的值
                QFilter orgFilter = new QFilter(ORGID_KEY, "=", orgId);
                QFilter q2 = new QFilter("draftpurpose", "=", draftpurpose);
                // Reads the flag from an earlier draft that matches the organisation, draft
                // purpose and the caller's period filter.
                DynamicObject dgObject = QueryServiceHelper.queryOne(entityName, BQSFSYJZZC, new QFilter[]{orgFilter, preDateFilter, q2});
                if (dgObject != null) {
                    bqsfsyjzzc = dgObject.getString(BQSFSYJZZC);
                }
            }
        }
        return bqsfsyjzzc;
    }
    // 查询企业所得税申报表中的小型微利企业标识
    public static DynamicObject queryQysdsWlqy(Long sbbId) {
        // sbbid is compared as a string, so the numeric id is converted first.
        QFilter filter = new QFilter("sbbid", "=", String.valueOf(sbbId));
        return QueryServiceHelper.queryOne("tccit_qysds_a000000", "xxwlqy", new QFilter[]{filter});
    }

    /**
     * 根据所属期起和组织ID查询已申报的企业所得税年报
     */
    public static DynamicObjectCollection querySbbid(Date skssqq, Long orgId) {
        // Resolves the organisation that files the enterprise income tax return for the year from
        // skssqq to the last day of that year. The return is then searched under that
        // organisation.
        Long qysdsId = TcvatTaxcOrgGroupCommonBusiness.queryFinalOrgGroupId(orgId, "qysds", "2", skssqq, DateUtils.getLastDateOfYear(skssqq));
        // Matches only declared annual returns whose period starts exactly on the given date.
        QFilter filter = new QFilter("org", "=", qysdsId).and("skssqq", "=", skssqq).and("type", "in", QYSDSNB).and("declarestatus", "=", "declared");
        return QueryServiceHelper.query("tcvat_nsrxx", "id,sbbid", new QFilter[]{filter});
    }

    /**
     * 只读状态下，各录入、选择的字段设置为不可编辑
     */
    public static void controlEdit(Map<String, Object> customParams, IFormView getView) {
        // The readonly parameter must be present and Boolean, or unboxing fails.
        boolean readonly = (boolean) customParams.get("readonly");
        if (readonly) {
            IFormView view = getView;
            // Disables the applicability fields, the deduction rate and the entry grid together.
            view.setEnable(false, new String[]{"isapplicableplus","applicablediffer","deductionrate","entryentity"});
        }
    }

    /**
     * 草稿数据状态重置
     */
    public static void resetDraftData(Map<String, Object> customParams) {
        String orgid = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String taxPayerType = (String) customParams.get("taxPayerType");
        String draftpurpose = (String) customParams.get("draftpurpose");
        String sbbid = (String) customParams.get("draftId");
        // The engine model carries the draft id as sbbid and datastatus "1", so the engines know
        // which draft's data to delete.
        TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid, startdate, enddate, taxPayerType, null, draftpurpose);
        engineModel.getCustom().put("sbbid", sbbid);
        engineModel.getCustom().put("datastatus", "1");
        // The status update and the deletions share one transaction. An exception marks it for
        // rollback and is logged but not rethrown, so the caller receives no error.
        try (TXHandle h = TX.required()) {
            try {
                // 更新草稿状态
                TaxDeclareHelper.updateDraftStatus(customParams);
                // 删除数据
                deleteDraftData(engineModel);
            } catch (Exception e) {
                h.markRollback();
                LOGGER.error("deleteDraftData error", e);
            }
        }
    }

    public static void deleteDraftData(TcvatEngineModel engineModel){
        EngineHandler handler = EngineHandlerFactory.createHandler(engineModel.getDeclareType());
        // Every engine of the declare type deletes its data except those whose class name contains
        // "PolicyEngine", so the policy confirmation data itself is kept.
        handler.getEngineList().stream().filter(e ->!e.getClass().getName().contains("PolicyEngine")).forEach(e -> e.deleteData(engineModel));
    }
}
