/*
 * Serves the VAT input-deduction draft: it turns field and deduction-type codes into localized
 * labels, builds the parameter map for opening a deduction detail list, reads deduction account
 * rows, and rejects negative entered amounts. The account entity name is resolved through
 * DraftMetaDataDTO from the draft purpose and taxpayer type before any query. The query helpers
 * filter to top-level rows (pid 0) of one organization, a period range and the declaration
 * deadline from TaxDeclareHelper. createPageShowParams fills the "id" and "updateDraft" entries
 * that queryUpdateDraft later reads back to load a single draft record.
 */
package kd.taxc.tcvat.business.service.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

/**
 * @Description: 抵扣类相关业务处理
 */
public class DeductionService {

    /**
     * Built with Arrays.asList, so the list has a fixed size and add or remove throws
     * UnsupportedOperationException; every code listed here has its own label case in
     * getDescription.
     */
    public static final List<String> DOWN_DEDUCTION = Arrays.asList(
            "VAT_JXDK_BQDK_11",
            "VAT_JXDK_BQDK_12",
            "VAT_JXDK_BQDK_15",
            "VAT_JXDK_BQDK_16",
            "VAT_JXDK_BQDK_17",
            "VAT_JXDK_BQDK_18"
            );

    /**
     * String.replace deletes every occurrence of the suffix, not just a trailing one: "taxamount1"
     * with suffix "1" becomes "taxamount" and yields the tax amount label. Any unmatched name
     * returns an empty string, and a null fieldName or suffix throws NullPointerException.
     */
    public static Object getCellName(String fieldName, String suffix) {
        String name = fieldName.replace(suffix, "");
        switch (name) {
            case "count":
                return ResManager.loadKDString("份数", "DeductionService_0", "taxc-tcvat", new Object[]{});
            case "amount":
                return ResManager.loadKDString("金额","DeductionService_1", "taxc-tcvat", new Object[]{});
            case "taxamount":
                return ResManager.loadKDString("税额","DeductionService_2", "taxc-tcvat", new Object[]{});
            case "inputtaxamount":
                return ResManager.loadKDString("即征即退进项税额","DeductionService_3", "taxc-tcvat", new Object[]{});
            default:
                return "";
        }
    }

    /**
     * Codes "3" and "21" share one resource key and so always show the same text, while "7" and
     * VAT_JXDK_BQDK_12 show the same words under different keys. Unknown codes return an empty
     * string; a null code throws NullPointerException because a switch on a String dereferences
     * it.
     */
    public static Object getDescription(String deductiontype) {
        switch (deductiontype) {
            case "1":
                return ResManager.loadKDString("本期认证相符的增值税专用发票","DeductionService_4", "taxc-tcvat", new Object[]{});
            case "2":
                return ResManager.loadKDString("本期认证相符的通行费发票","DeductionService_5", "taxc-tcvat", new Object[]{});
            case "3":
                return ResManager.loadKDString("海关进口增值税专用缴款书","DeductionService_6", "taxc-tcvat", new Object[]{});
            case "21":
                return ResManager.loadKDString("海关进口增值税专用缴款书","DeductionService_6", "taxc-tcvat", new Object[]{});
            case "4":
                return ResManager.loadKDString("农产品收购发票或者销售发票","DeductionService_7", "taxc-tcvat", new Object[]{});
            case "5":
                return ResManager.loadKDString("代扣代缴税收缴款凭证","DeductionService_8", "taxc-tcvat", new Object[]{});
            case "6":
                return ResManager.loadKDString("加计扣除农产品进项税额","DeductionService_9", "taxc-tcvat", new Object[]{});
            case "7":
                return ResManager.loadKDString("旅客运输服务扣税凭证","DeductionService_10", "taxc-tcvat", new Object[]{});
            case "8":
                return ResManager.loadKDString("其他","DeductionService_11", "taxc-tcvat", new Object[]{});
            case "9":
                return ResManager.loadKDString("本期认证相符的机动车销售统一发票","DeductionService_12", "taxc-tcvat", new Object[]{});
            case "VAT_JXDK_BQDK_11":
                return ResManager.loadKDString("本期用于购建不动产的扣税凭证", "DeductionService_13", "taxc-tcvat", new Object[]{});
            case "VAT_JXDK_BQDK_12":
                return ResManager.loadKDString("旅客运输服务扣税凭证",
                        "DeductionService_23", "taxc-tcvat", new Object[]{});
            case "VAT_JXDK_BQDK_15":
                return ResManager.loadKDString("旅客运输服务扣税凭证_增值税（电子）普通发票",
                        "DeductionService_18", "taxc-tcvat", new Object[]{});
            case "VAT_JXDK_BQDK_16":
                return ResManager.loadKDString("旅客运输服务扣税凭证_注明旅客身份信息的航空运输电子客票行程单",
                        "DeductionService_19", "taxc-tcvat", new Object[]{});
            case "VAT_JXDK_BQDK_17":
                return ResManager.loadKDString("旅客运输服务扣税凭证_铁路旅客运输票据",
                        "DeductionService_20", "taxc-tcvat", new Object[]{});
            case "VAT_JXDK_BQDK_18":
                return ResManager.loadKDString("旅客运输服务扣税凭证_注明旅客身份信息的公路、水路其他客票",
                        "DeductionService_21", "taxc-tcvat", new Object[]{});
            default:
                return "";
        }
    }

    /**
     * True only when the edited field is the one recorded under "fieldName" in the page parameters
     * and the immediate-refund amount strictly exceeds the tax amount; equal amounts return false.
     */
    public boolean check(Map<String, Object> customParams, String fieldName, BigDecimal jzjtAmount, BigDecimal taxAmount) {
        if (!fieldName.equals(customParams.get("fieldName"))) {
            return false;
        }
        if(jzjtAmountCompareToTaxAmount(jzjtAmount, taxAmount)) {
            return true;
        }
        return false;
    }

    /**
     * Loads the record whose id sits under "id" from the entity named under "updateDraft", the two
     * keys createPageShowParams fills, and reads the requested field as a BigDecimal.
     */
    public BigDecimal queryUpdateDraft(Map<String, Object> customParams,String taxamount) {
        String updateDraft = (String) customParams.get("updateDraft");
        DynamicObject draftObj = BusinessDataServiceHelper.loadSingle(customParams.get("id"), updateDraft);
        return draftObj.getBigDecimal(taxamount);
    }

    /**
     * compareTo ignores scale, so 1.0 against 1.00 counts as equal and returns false.
     */
    private boolean jzjtAmountCompareToTaxAmount(BigDecimal jzjtAmount, BigDecimal taxamount) {
        if (jzjtAmount.compareTo(taxamount) > 0) {
            return true;
        }
        return false;
    }

    /**
     * The suffix is the entry key with "entryentity" deleted, e.g. "entryentity1" gives "1" and
     * "entryentity" gives "", and it selects which deductiontype column of the row supplies the
     * type name.
     */
    public Map<String, Object> createPageShowParams(Map<String,Object> customParamMap, DynamicObject selectedRow
            , String fieldName, String entryKey) {
        String suffix = entryKey.replace("entryentity", "");
        DynamicObject deductiontype = selectedRow.getDynamicObject("deductiontype" + suffix);
        Map<String, Object> customParams = this.createPageShowParams(customParamMap, selectedRow, fieldName, suffix, deductiontype.getString("name"));
        return customParams;

    }

    /**
     * Common entries are written first, pointing at the deduction account entity and its detail
     * bill; for suffix "1" several of them are then overwritten so the page targets the
     * wait-deduction entity instead. Moving the override block above the common puts would let the
     * defaults win.
     */
    public Map<String, Object> createPageShowParams(Map<String,Object> customParamMap, DynamicObject selectedRow
            , String fieldName, String suffix, String deductiontype) {
        DraftMetaDataDTO deductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);

        // Holds about twenty keys, so the map resizes once past its default load factor; that
        // affects only capacity, not contents.
        Map<String, Object> customParams = new HashMap<>(16);

        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        customParams.put("updateDraft" , deductionMetaData.getDeduction().getAccountMetaDataName());
        customParams.put("orgid", customParamMap.get("orgid"));
        customParams.put("id", customParamMap.get("id"));
        customParams.put("taxpayertype", customParamMap.get("taxpayertype"));
        customParams.put("fieldName", fieldName);
        // Uses the suffix-stripped name, so "amount1" and "amount" get the same cell label.
        customParams.put("cellName", getCellName(fieldName, suffix));
        // Opened detail lists always work on final data.
        customParams.put("datastatus", DraftDynamicRowDTO.FINAL);

        customParams.put("amount", customParamMap.get("amount"));
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("drafttype", customParamMap.get("drafttype"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        // With an empty suffix this reads "serialno"; with "1" it reads "serialno1", which the
        // branch below also sets explicitly.
        customParams.put("taxaccountserialno", selectedRow.getString("serialno" + suffix));

        customParams.put("entry" ,deductionMetaData.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL));
        customParams.put("type", fieldName);
        customParams.put("customCaption", ResManager.loadKDString("进项抵扣明细列表", "DeductionService_14", "taxc-tcvat", new Object[]{}));
        // Suffix "1" marks the to-be-deducted entry.
        if ("1".equals(suffix)) {
            //待抵扣
            DraftMetaDataInfo waitDeduction = deductionMetaData.getDeductionSplit();
            // Metadata without a split deduction entity falls back to the plain wait-deduction
            // entity; if both are null the next access throws NullPointerException.
            if (waitDeduction == null) {
                waitDeduction = deductionMetaData.getWaitDeduction();
            }
            // The wait-deduction record has its own id, carried under "id1" in the incoming
            // parameters.
            customParams.put("id", customParamMap.get("id1"));
            customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL));
            // replace drops every '1' character in the name, e.g. "taxamount1" becomes
            // "taxamount".
            customParams.put("fieldName", fieldName.replace("1", ""));
            customParams.put("type", fieldName.replace("1", ""));
            customParams.put("taxaccountserialno", selectedRow.getString("serialno1"));
            // The resource text carries a %s placeholder that receives the deduction type name.
            customParams.put("customCaption", String.format(ResManager.loadKDString("%s抵扣明细列表", "DeductionService_22", "taxc-tcvat", new Object[]{}), deductiontype));
            customParams.put("updateDraft" , waitDeduction.getAccountMetaDataName());
            // Both branches store the same description, the deduction type name passed in.
            customParams.put("description", deductiontype);
        } else {
            customParams.put("description", deductiontype);
        }
        return customParams;
    }

    /**
     * Returns plain read-only rows sorted by tax period, then deduction type, including
     * organization and plan dimensions.
     */
    public DynamicObjectCollection queryYbnsrDeductionDraftData(DraftDto draftDto) {
        List<QFilter> filter = Lists.newArrayList();
        // Fills the filter list as a side effect and returns the entity name, so it must run
        // before the list is turned into an array.
        String metaname = getQueryConditin(draftDto, filter);
        return QueryServiceHelper.query(metaname,
                "id,serialno,deductiontype,count,amount,taxamount,org,taxperiod,inputtaxamount,accountorg,taxplan,bizdimension",
                filter.toArray(new QFilter[]{}),"taxperiod,deductiontype");

    }

    /**
     * Same filters and sort as queryYbnsrDeductionDraftData, but returns full entity objects with
     * fewer fields, which can be changed and saved.
     */
    public DynamicObject[] loadYbnsrDeductionDraftData(DraftDto draftDto) {
        List<QFilter> filter = Lists.newArrayList();
        String metaname = getQueryConditin(draftDto, filter);
        return BusinessDataServiceHelper.load(metaname,
                "id,serialno,deductiontype,count,amount,taxamount,org,taxperiod,inputtaxamount",
                filter.toArray(new QFilter[]{}),"taxperiod,deductiontype");

    }

    /**
     * Appends four filters: organization, tax period within the periods PeriodService lists
     * between the start and end dates, pid 0 for top-level rows, and the computed deadline.
     */
    private String getQueryConditin(DraftDto draftDto, List<QFilter> filters) {
        QFilter orgFilter = new QFilter("org", "=", draftDto.getOrgId());
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(draftDto.getStartDate(), draftDto.getEndDate()));
        QFilter pidFilter = new QFilter("pid", "=", 0L);
        // getOrgId is dereferenced here and used in the org filter, so a null organization id
        // throws NullPointerException.
        String deadLine = TaxDeclareHelper.getDeadLine(draftDto.getDraftPurpose(),draftDto.getOrgId().toString(),draftDto.getStartDate(),draftDto.getEndDate());
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("draftpurpose", draftDto.getDraftPurpose());
        customParams.put("taxpayertype", draftDto.getTaxPayerType());
        DraftMetaDataInfo deductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getDeduction();
        filters.addAll(Lists.newArrayList(orgFilter, taxPeriodFilter, pidFilter,deadLineFilter));
        return deductionMetaData.getAccountMetaDataName();
    }


    /**
     * Unlike the period-list filter, this matches rows whose start and end dates lie inside the
     * requested range, adds a taxpayer-type filter, and lets the caller choose fields and
     * ordering.
     */
    public DynamicObjectCollection queryHzDeductionDraftData(DraftDto draftDto, String selectFields, String orderBy) {
        QFilter orgFilter = new QFilter("org", "=", draftDto.getOrgId());
        QFilter taxPeriodFilter = new QFilter("startdate", ">=", draftDto.getStartDate())
                .and(new QFilter("enddate", "<=", draftDto.getEndDate()));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", draftDto.getTaxPayerType());
        QFilter pidFilter = new QFilter("pid", "=", 0L);
        String deadLine = TaxDeclareHelper.getDeadLine(draftDto.getDraftPurpose(),draftDto.getOrgId().toString(),draftDto.getStartDate(),draftDto.getEndDate());
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("draftpurpose", draftDto.getDraftPurpose());
        customParams.put("taxpayertype", draftDto.getTaxPayerType());
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo deduction = metaData.getDeduction();
        return QueryServiceHelper.query(deduction.getAccountMetaDataName(), selectFields,
                new QFilter[]{orgFilter, taxPeriodFilter, pidFilter,taxpayertypeFilter,
                        deadLineFilter},
                orderBy);
    }


    /**
     * Returns a localized message when the edited property is negative and null otherwise; zero is
     * accepted, and a null property value throws NullPointerException.
     */
    public String validateChange(DynamicObject dataEntity, String propertyName, BigDecimal inputtaxamount, BigDecimal taxamount) {
        BigDecimal changeValue = dataEntity.getBigDecimal(propertyName);
        if (changeValue.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("金额不可以为负数，请重新录入。", "DeductionService_16", "taxc-tcvat", new Object[]{});
        }
        return null;
    }

    /**
     * The caller supplies the metadata and deadline instead of having them computed here. orgId
     * goes through Long.valueOf, so a non-numeric string throws NumberFormatException. Every
     * sub-field of the account entity is selected and no sort order is given.
     */
    public DynamicObjectCollection queryDeduction(String orgId, Date skssqq, Date skssqz, DraftMetaDataDTO draftMetaDataDTO,String deadLine) {
        String accountMetaDataName = draftMetaDataDTO.getDeduction().getAccountMetaDataName();
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        QFilter pidFilter = new QFilter("pid", "=", 0L);
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(accountMetaDataName,
                MetadataUtil.getAllSubFieldString(accountMetaDataName),
                new QFilter[] { orgFilter, pidFilter, taxPeriodFilter,deadLineFilter});
        return draftCollection;
    }

}
