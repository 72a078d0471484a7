/*
 * Builds account-versus-invoice comparison results for one write-off scene and exports saved
 * results to Excel. generateResult covers the output side: recording vouchers against
 * sim_vatinvoice. generateInResult covers the input side: vouchers against rim_invoice. Each fills
 * the dto's entry maps with write-off records whose two sides fall inside or before the period,
 * plus vouchers and invoices that still carry an unwritten-off balance. Date columns come from
 * getWfRecordDateField, configured bill filters and expressions come from analysisFilter, and
 * remaining balances come from the collect methods, which subtract records found by
 * queryWfEntryMap. exportAccInvCompareResult turns each non-empty entry of a saved result into one
 * sheet and returns a temporary file URL.
 */
package kd.taxc.tcvat.business.service.wfrecord;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.bdtaxr.business.tctb.writeoff.WfBusiness;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.MultipleSheetPropety;
import kd.taxc.bdtaxr.common.dto.Sheet;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.writeoff.WfRecordConfMapingDto;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeDto;
import kd.taxc.bdtaxr.common.dto.writeoff.WfTypeFiledDto;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.ExportExcelUtils;
import kd.taxc.bdtaxr.common.utils.DynamicObjectUtils;
import kd.taxc.tcvat.business.dao.wfrecord.TcvatWfRecordDao;
import kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareResultDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 核销记录Service
 */
public class TcvatWfRecordService {

    /**
     * Used only to log a failure when closing the export input stream.
     */
    private static final Log logger = LogFactory.getLog(TcvatWfRecordService.class);

    /**
     * Entity of the output-side saved result; it is the key prefix, before "#", in both static
     * maps below and is matched against the export's entity argument.
     */
    public final static String ACC_INV_COMPARE_REUSLT = "tcvat_acc_inv_comp";
    /**
     * Entity of the input-side saved result, used the same way as a key prefix in both static
     * maps.
     */
    public final static String IN_ACC_INV_COMPARE_REUSLT = "tcvat_in_accinv_comp";

    /**
     * Suffixes appended to "entryentity" to form entry names; the empty first suffix yields the
     * plain "entryentity".
     */
    public final static List<String> SUFFIX_LIST = Arrays.asList("", "1", "2", "3", "4");

    /**
     * Sheet names keyed by "entity#entryName"; export falls back to the bare entry name when a key
     * is absent.
     */
    private static final Map<String, String> entryNameMap = new HashMap<String, String>(){{
        put(ACC_INV_COMPARE_REUSLT + "#entryentity", ResManager.loadKDString("本期开票，本期确认收入", "TcvatWfRecordService_0", "taxc-tcvat", new Object[0]));
        put(ACC_INV_COMPARE_REUSLT + "#entryentity1", ResManager.loadKDString("往期开票，本期确认收入", "TcvatWfRecordService_1", "taxc-tcvat", new Object[0]));
        put(ACC_INV_COMPARE_REUSLT + "#entryentity2", ResManager.loadKDString("本期开票，往期确认收入", "TcvatWfRecordService_2", "taxc-tcvat", new Object[0]));
        put(ACC_INV_COMPARE_REUSLT + "#entryentity3", ResManager.loadKDString("本期未开票，本期确认收入", "TcvatWfRecordService_3", "taxc-tcvat", new Object[0]));
        put(ACC_INV_COMPARE_REUSLT + "#entryentity4", ResManager.loadKDString("本期开票，本期未确认收入", "TcvatWfRecordService_4", "taxc-tcvat", new Object[0]));

        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity", ResManager.loadKDString("本期已收票，本期已入账", "TcvatWfRecordService_5", "taxc-tcvat", new Object[0]));
        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity1", ResManager.loadKDString("本期未收票，本期已入账", "TcvatWfRecordService_6", "taxc-tcvat", new Object[0]));
        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity2", ResManager.loadKDString("本期已收票，本期未入账", "TcvatWfRecordService_7", "taxc-tcvat", new Object[0]));
    }};

    /**
     * Per-instance data access used by every query in this class.
     */
    private TcvatWfRecordDao wfRecordDao = new TcvatWfRecordDao();

    /**
     * Supplies the record-mapping configuration read by getWfRecordDateField.
     */
    WfBusiness wfBusiness = new WfBusiness();

    /**
     * Export DTO class names keyed by "entity#entryName"; any entry without a key, such as the
     * output side's first three entries, is converted with AccInvCompareEntryExportDto by
     * getExportData.
     */
    private static final Map<String, String> pluginNameMap = new HashMap<String, String>(){{
        put(ACC_INV_COMPARE_REUSLT + "#entryentity3", "kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareVoucherExportDto");
        put(ACC_INV_COMPARE_REUSLT + "#entryentity4", "kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareInvoiceExportDto");

        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity", "kd.taxc.tcvat.common.dto.wfrecord.InAccInvCompareEntryExportDto");
        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity1", "kd.taxc.tcvat.common.dto.wfrecord.InAccInvCompareVoucherExportDto");
        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity2", "kd.taxc.tcvat.common.dto.wfrecord.InAccInvCompareInvoiceExportDto");
    }};
    /**
     * 账票对比结果查询
     *
     * @param dto
     * @return
     */
    public AccInvCompareResultDto generateResult(AccInvCompareResultDto dto) {
        // startDate and endDate bound the source-document dates of the period, while wfStartDate
        // and wfEndDate bound the createtime of the write-off records consulted.
        Long orgId = dto.getOrgId();
        Date startDate = dto.getStartDate();
        Date endDate = dto.getEndDate();
        Long wfsceneId = dto.getWfsceneId();
        Date wfStartDate = dto.getWfStartDate();
        Date wfEndDate = dto.getWfEndDate();
        // With any input missing, the dto comes back untouched and no entry map is set.
        if (ObjectUtils.anyNull(orgId, startDate, endDate, wfsceneId, wfStartDate, wfEndDate)) {
            return dto;
        }
        // Base filters shared by the first three sections: tax org, scene, and record creation
        // time inside the write-off window.
        List<QFilter> defaultFilters = new ArrayList<>();
        defaultFilters.add(new QFilter("taxorg", "=", orgId));
        defaultFilters.add(new QFilter("wfscene", "=", wfsceneId));
        defaultFilters.add(new QFilter("createtime", ">=", wfStartDate)
                .and(new QFilter("createtime", "<=", DateUtils.getDayLast(wfEndDate))));

        // 当期销项核销单收入凭证 日期字段
        Map<String, WfTypeDto> wfTypeDtoMap = wfRecordDao.generateOutWfTypeConfig(wfsceneId);
        // Resolves which write-off record column holds each source date; it throws a
        // KDBizException when the type's date field has no mapping.
        String wfRecordVoucherDateField = getWfRecordDateField(wfTypeDtoMap, "tdm_recording_voucher_new");

        String wfRecordInvoiceDateFiled = getWfRecordDateField(wfTypeDtoMap, "sim_vatinvoice");
        // 源单日期
        String vourcherDatefieldkey = wfTypeDtoMap.get("tdm_recording_voucher_new").getDatefieldkey();
        String invoiceDatefieldkey = wfTypeDtoMap.get("sim_vatinvoice").getDatefieldkey();

        // Decides whether invoice balances in the fifth section are computed on tax rather than
        // amount.
        boolean isTaxWf = isTaxWf(wfTypeDtoMap.get("sim_vatinvoice"));

        // 本期收入凭证
        QFilter bqPzjzDateFilter = new QFilter(wfRecordVoucherDateField, ">=", startDate)
                .and(new QFilter(wfRecordVoucherDateField, "<=", DateUtils.getDayLast(endDate)));

        // 本期开票清单
        QFilter bqInvoiceDateFilter = new QFilter(wfRecordInvoiceDateFiled, ">=", startDate)
                .and(new QFilter(wfRecordInvoiceDateFiled, "<=", DateUtils.getDayLast(endDate)));

        // 排除单对单核销的过滤条件
        QFilter notSingleWfFilter = new QFilter("entry.billid", ">", 0L).and(
                new QFilter("entry.assbillid", ">", 0L));

        // ====================获取本期开票，本期确认收入====================
        List<QFilter> filterList = new ArrayList<>(defaultFilters);
        filterList.add(bqInvoiceDateFilter);
        filterList.add(bqPzjzDateFilter);
        filterList.add(notSingleWfFilter);
        DynamicObjectCollection entry = wfRecordDao.queryWfEntryData(filterList);
        dto.setEntryMap(DynamicObjectUtils.dynamicObjects2ListMap(entry));

        // ====================获取往期开票，本期确认收入====================
        QFilter wqInvoiceDateFilter = new QFilter(wfRecordInvoiceDateFiled, "<", startDate);
        filterList = new ArrayList<>(defaultFilters);
        filterList.add(wqInvoiceDateFilter);
        filterList.add(bqPzjzDateFilter);
        filterList.add(notSingleWfFilter);
        DynamicObjectCollection entry1 = wfRecordDao.queryWfEntryData(filterList);
        dto.setEntryMap1(DynamicObjectUtils.dynamicObjects2ListMap(entry1));

        // ====================获取本期开票，往期确认收入====================
        QFilter wqPzjzDateFilter = new QFilter(wfRecordVoucherDateField, "<", startDate);
        filterList = new ArrayList<>(defaultFilters);
        filterList.add(bqInvoiceDateFilter);
        filterList.add(wqPzjzDateFilter);
        filterList.add(notSingleWfFilter);
        DynamicObjectCollection entry2 = wfRecordDao.queryWfEntryData(filterList);
        dto.setEntryMap2(DynamicObjectUtils.dynamicObjects2ListMap(entry2));

        // ====================获取本期未开票，本期确认收入====================
        DynamicObject[] writeOffType = wfRecordDao.loadWriteOffTypeByScene(wfsceneId);
        List<QFilter> billFilters = new ArrayList<>();
        // A tax org can map to several accounting orgs, whose ids are returned here.
        TaxResult<List<Long>> accountingOrgId = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(orgId);
        List<Long> data = accountingOrgId.getData();
        // 核算组织可能是一对多
        QFilter orgFilter = new QFilter("org", "=", orgId);
        if (CollectionUtils.isNotEmpty(data)) {
            orgFilter.or(new QFilter("org", "in", data));
        }
        billFilters.add(orgFilter);
        // Vouchers selected by their own source date field within the period.
        billFilters.add(new QFilter(vourcherDatefieldkey, ">=", startDate)
                .and(new QFilter(vourcherDatefieldkey, "<=", DateUtils.getDayLast(endDate))));
        // Appends the voucher bill's configured filters, and possibly an id list from expression
        // checks, to billFilters in place.
        analysisFilter(writeOffType, billFilters, "tdm_recording_voucher_new");

        // Aliases rename voucher columns to the names entry3 uses; je and nowriteoff are selected
        // as 0.0 placeholders that collectVoucherData fills.
        DynamicObjectCollection entry3 = collectVoucherData(Boolean.FALSE,
                "id,voucherdate as pzjzdate,vouchercode as kjpzh,voucherrow as pzhh,billno as subbillno,balance,debitlocalcurrency,creditlocalcurrency,writeoff,0.0 as je,0.0 as nowriteoff,verifymatch",
                billFilters, wfsceneId, wfEndDate);
        dto.setEntryMap3(DynamicObjectUtils.dynamicObjects2ListMap(entry3));

        // ====================获取本期开票，本期未确认收入====================
        List<QFilter> invoiceFilters = new ArrayList<>();
        invoiceFilters.add(new QFilter("taxorg", "=", orgId));
        invoiceFilters.add(new QFilter(invoiceDatefieldkey, ">=", startDate)
                .and(new QFilter(invoiceDatefieldkey, "<=", DateUtils.getDayLast(endDate))));
        analysisFilter(writeOffType, invoiceFilters, "sim_vatinvoice");

        // isTaxWf selects whether remaining balance is computed on nowriteoff or nowriteofftax.
        DynamicObjectCollection entry4 = collectOutInvoiceData(invoiceFilters, wfsceneId, wfEndDate, isTaxWf);
        dto.setEntryMap4(DynamicObjectUtils.dynamicObjects2ListMap(entry4));

        return dto;
    }

    public boolean isTaxWf(WfTypeDto wfTypeDto) {
        // 未核销（税额）
        List<WfTypeFiledDto> wfTypeFiledDto = wfTypeDto.getWfTypeFiledDto();
        if (EmptyCheckUtils.isNotEmpty(wfTypeFiledDto)) {
            Optional<WfTypeFiledDto> first = wfTypeFiledDto.stream().filter(a -> "unwriteoff".equals(a.getWffieldtype()) && (null != a.getExpression() && a.getExpression().contains("writeofftax") || "nowriteofftax".equals(a.getWffieldkey()))).findFirst();

            return first.isPresent();
        }
        return false;
    }

    /**
     * 入账开票 账票对比结果查询
     *
     * @param dto
     * @return
     */
    public AccInvCompareResultDto generateInResult(AccInvCompareResultDto dto) {
        // Same inputs and null handling as generateResult, for the input side.
        Long orgId = dto.getOrgId();
        Date startDate = dto.getStartDate();
        Date endDate = dto.getEndDate();
        Long wfsceneId = dto.getWfsceneId();
        Date wfStartDate = dto.getWfStartDate();
        Date wfEndDate = dto.getWfEndDate();
        if (ObjectUtils.anyNull(orgId, startDate, endDate, wfsceneId, wfStartDate, wfEndDate)) {
            return dto;
        }
        List<QFilter> defaultFilters = new ArrayList<>();
        defaultFilters.add(new QFilter("taxorg", "=", orgId));
        defaultFilters.add(new QFilter("wfscene", "=", wfsceneId));
        defaultFilters.add(new QFilter("createtime", ">=", wfStartDate)
                .and(new QFilter("createtime", "<=", DateUtils.getDayLast(wfEndDate))));

        // Loaded through generateWfTypeConfig, unlike the output side; the map must contain
        // tdm_recording_voucher_new and rim_invoice.
        Map<String, WfTypeDto> wfTypeDtoMap = wfRecordDao.generateWfTypeConfig(wfsceneId);
        String voucherDateField = getWfRecordDateField(wfTypeDtoMap, "tdm_recording_voucher_new");
        // 入账发票 日期字段
        String invoiceDateFiled = getWfRecordDateField(wfTypeDtoMap, "rim_invoice");
        // 源单日期
        String vourcherDatefieldkey = wfTypeDtoMap.get("tdm_recording_voucher_new").getDatefieldkey();
        String invoiceDatefieldkey = wfTypeDtoMap.get("rim_invoice").getDatefieldkey();

        // 本期入账凭证，本期入账发票数据
        QFilter voucherdateFilter = new QFilter(voucherDateField, ">=", startDate)
                .and(new QFilter(voucherDateField, "<=", DateUtils.getDayLast(endDate)));
        QFilter invoicedateFilter = new QFilter(invoiceDateFiled, ">=", startDate)
                .and(new QFilter(invoiceDateFiled, "<=", DateUtils.getDayLast(endDate)));
        // 排除单对单核销的过滤条件
        QFilter notSingleWfFilter = new QFilter("entry.billid", ">", 0L).and(
                new QFilter("entry.assbillid", ">", 0L));
        // Only one matched section exists here, so its filters go straight onto defaultFilters,
        // which is not reused afterwards.
        defaultFilters.add(voucherdateFilter);
        defaultFilters.add(invoicedateFilter);
        defaultFilters.add(notSingleWfFilter);
        DynamicObjectCollection entry = wfRecordDao.queryInWfEntryData(defaultFilters);
        dto.setEntryMap(DynamicObjectUtils.dynamicObjects2ListMap(entry));

        // ====================获取本期未收票，本期已入账====================
        DynamicObject[] writeOffType = wfRecordDao.loadWriteOffTypeByScene(wfsceneId);
        List<QFilter> billFilters = new ArrayList<>();
        // 核算组织
        List<Long> accountOrgs = (List<Long>) OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(orgId).getData();
        billFilters.add(new QFilter("org", "in", accountOrgs));
        billFilters.add(new QFilter(vourcherDatefieldkey, ">=", startDate)
                .and(new QFilter(vourcherDatefieldkey, "<=", DateUtils.getDayLast(endDate))));
        analysisFilter(writeOffType, billFilters, "tdm_recording_voucher_new");

        // isIn is true, so matching write-off records come from the input-side query; columns keep
        // their source names here.
        DynamicObjectCollection entry1 = collectVoucherData(Boolean.TRUE,
                "id,voucherdate,vouchercode,voucherrow,billno as subbillno,balance,debitlocalcurrency,creditlocalcurrency,writeoff,0.0 as je,0.0 as nowriteoff,verifymatch",
                billFilters, wfsceneId, wfEndDate);
        dto.setEntryMap1(DynamicObjectUtils.dynamicObjects2ListMap(entry1));

        // ====================获取本期已收票，本期未入账====================
        List<QFilter> invoiceFilters = new ArrayList<>();
        // The received invoice entity keeps its tax org in tax_org.
        invoiceFilters.add(new QFilter("tax_org", "=", orgId));
        invoiceFilters.add(new QFilter(invoiceDatefieldkey, ">=", startDate)
                .and(new QFilter(invoiceDatefieldkey, "<=", DateUtils.getDayLast(endDate))));
        analysisFilter(writeOffType, invoiceFilters, "rim_invoice");

        // Remaining balance for these invoices is measured on tax, see collectInInvoiceData.
        DynamicObjectCollection entry2 = collectInInvoiceData(invoiceFilters, wfsceneId, wfEndDate);
        dto.setEntryMap2(DynamicObjectUtils.dynamicObjects2ListMap(entry2));

        return dto;
    }

    public String getWfRecordDateField(Map<String, WfTypeDto> wfTypeDtoMap, String entityId) {
        // Finds the record-mapping rows for this type and entity and returns the target column of
        // the first row whose source column is the type's date field; with date field d and a row
        // mapping d to column c, c is returned.
        WfTypeDto wfTypeDto = wfTypeDtoMap.get(entityId);
        String datefieldkey = wfTypeDto.getDatefieldkey();
        List<WfRecordConfMapingDto> wfRecordConfMapingDtos = wfBusiness.queryWfRecordConfVoByWfTypeId(wfTypeDto.getWfTypeId(), entityId);
        Optional<WfRecordConfMapingDto> first = wfRecordConfMapingDtos.stream().filter(v -> v.getSourcebillcol().equals(datefieldkey)).findFirst();
        if (first.isPresent()) {
            return first.get().getTargetobjcol();
        } else {
            throw new KDBizException(ResManager.loadKDString("核销类别日期字段配置错误，请修改。", "TcvatWfRecordService_8", "taxc-tcvat", new Object[0]));
        }
    }

    public String exportAccInvCompareResult(String entity, List<String> suffixList, Long id) {
        // No saved result for the id means nothing is exported and null is returned.
        DynamicObject accInvComp = wfRecordDao.loadAccInvCompareResult(entity, id);
        if (accInvComp == null) {
            return null;
        }
        List<MultipleSheetPropety> multipleData = new ArrayList<>(8);
        // Counts only non-empty sheets, so numbering stays consecutive: with suffixes "", "1", "2"
        // and entryentity1 empty, entryentity and entryentity2 become sheets 1 and 2.
        int index = 0;
        for (String suffix : suffixList) {
            String entryName = "entryentity" + suffix;
            List<? extends BaseRowModel> data = getExportData(accInvComp, entity, entryName, suffix);
            if (CollectionUtils.isNotEmpty(data)) {
                MultipleSheetPropety multipleSheet = new MultipleSheetPropety();
                multipleSheet.setData(data);
                Sheet sheet = new Sheet(++index, 0);
                // Sheet names come from entryNameMap, with the raw entry name as fallback.
                sheet.setSheetName(entryNameMap.getOrDefault(entity + "#" + entryName, entryName));
                sheet.setAutoWidth(Boolean.TRUE);
                multipleSheet.setSheet(sheet);
                multipleData.add(multipleSheet);
            }
        }
        // A null file from the export utility yields a null URL.
        File file = ExportExcelUtils.exportExcelWithMultipleSheet(multipleData, null);
        if (file == null) {
            return null;
        }
        // Name is bill number, org name and a timestamp to the hundredth of a second, making
        // repeated exports distinct.
        String fileName = accInvComp.getString("billno") + accInvComp.getString("org.name") + DateUtils.format(new Date(), "yyyyMMddHHmmssSS");
        FileInputStream fis = null;
        String urls;
        try {
            fis = new FileInputStream(file);
            urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", fis, 5000);
        } catch (Exception e) {
            // Any failure while reading or caching the file is rethrown as a KDBizException
            // carrying the exception text.
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            // Closing happens in finally, and a close failure is only logged, so an already
            // obtained URL is still returned.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
        return urls;
    }

    /**
     * 解析过滤条件
     * @param writeOffTypes
     * @param filters
     * @param entityName
     * @return 表达式部分
     */
    public List<BOSExpression> analysisFilter(DynamicObject[] writeOffTypes, List<QFilter> filters, String entityName) {
        // Each write-off type row whose wfbill number equals entityName contributes its stored
        // condition as a QFilter and its expression, if that has variables; rows with no wfbill
        // are skipped.
        List<BOSExpression> expressions = new ArrayList<>();
        for (DynamicObject writeOffType : writeOffTypes) {
            writeOffType.getDynamicObjectCollection("wfbillentry").stream().filter(o -> o.getDynamicObject("wfbill") != null && o.getDynamicObject("wfbill").getString("number").equals(entityName)).forEach(o -> {
                // 过滤条件
                String cfilterJson = o.getString("filterconditiondesc_tag");
                // The QFilter goes directly into the caller's list, which is how both generate
                // methods receive the configured filters.
                QFilter cfilter = parseFilter(cfilterJson, entityName);
                if (cfilter != null) {
                    filters.add(cfilter);
                }
                BOSExpression cexpr = parseExpr(cfilterJson);
                if (cexpr != null && CollectionUtils.isNotEmpty(cexpr.getVars())) {
                    expressions.add(cexpr);
                }
            });
        }
        // Expressions cannot be pushed into the query, so rows matching the filters so far are
        // loaded with the referenced fields and evaluated in memory; only rows satisfying every
        // expression keep their id.
        if (CollectionUtils.isNotEmpty(expressions)) {
            String selectFields = parseFields(expressions, entityName);
            if (StringUtils.isNotBlank(selectFields)) {
                DynamicObjectCollection collection = wfRecordDao.queryData(entityName, filters, selectFields);
                List<Long> ids = collection.stream()
                        .filter(o -> expressions.stream().allMatch(e -> exprFilter(e, o)))
                        .map(o -> o.getLong("id")).collect(Collectors.toList());
                // The surviving ids become one more filter on the caller's list; when parseFields
                // yields nothing, no id filter is added.
                filters.add(new QFilter("id", "in", ids));
            }
        }
        return expressions;
    }

    public QFilter parseFilter(String jsonCondition, String entityName) {
        // Blank or null input means no configured filter.
        if (jsonCondition == null || jsonCondition.trim().isEmpty()) {
            return null;
        }
        // The JSON must carry a filterCondition object, which is re-serialized and read back as a
        // FilterCondition.
        JSONObject jsonObject = (JSONObject) SerializationUtils.fromJsonString(jsonCondition, JSONObject.class);
        FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(
                SerializationUtils.toJsonString(jsonObject.getJSONObject("filterCondition")),
                FilterCondition.class);
        // The filter is built against the entity's metadata; buildFilter must run before
        // getQFilter returns anything built.
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), condition);
        fb.setUserService(new UserService());
        fb.buildFilter();
        return fb.getQFilter();
    }

    public BOSExpression parseExpr(String filterJson) {
        // Takes the "expression" value of the same JSON that parseFilter reads; blank input gives
        // null.
        if (StringUtils.isNotBlank(filterJson)) {
            JSONObject jsonObject = (JSONObject) SerializationUtils.fromJsonString(filterJson, JSONObject.class);
            return new BOSExpression(jsonObject.getString("expression"));
        }
        return null;
    }

    public boolean exprFilter(BOSExpression expr, DynamicObject bill) {
        // Each variable is keyed by its full name but valued from the bill's property named by its
        // last dot segment: variable "items.amount" takes bill.get("amount"), matching the aliases
        // parseFields produces.
        Map<String, Object> ctx = new HashMap<>(16);
        Set<String> vars = expr.getVars();
        // An expression with no variables accepts every bill.
        if (vars.isEmpty()) {
            return true;
        }
        for (String var : vars) {
            String[] split = var.split("\\.");
            String propertyName = split[split.length - 1];
            ctx.put(var, bill.get(propertyName));
        }
        // The formula must evaluate to a Boolean; any other result makes the cast throw.
        return (boolean) FormulaEngine.execExcelFormula(expr.getExpr(), ctx, null);
    }

    public String parseFields(List<BOSExpression> expressions, String entityName) {
        // Builds the select list for analysisFilter from every variable of every expression,
        // deduplicated by a set.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        Set<String> fields = new HashSet<>();
        for (BOSExpression expression : expressions) {
            Set<String> vars = expression.getVars();
            for (String var : vars) {
                String[] split = var.split("\\.");
                String propertyName = split[split.length - 1];
                IDataEntityProperty property = entityType.findProperty(propertyName);
                IDataEntityType parent = property.getParent();
                // Entry-level properties are selected as "entry.prop as prop", e.g. "items.amount
                // as amount" for an amount field inside entry items, so exprFilter can read the
                // bare property name.
                if (parent instanceof EntryType) {
                    fields.add(parent.getName() + "." + propertyName + " as " + propertyName);
                } else {
                    fields.add(propertyName);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(fields)) {
            // id is always put first so analysisFilter can collect ids; an empty field set yields
            // null.
            return "id," + String.join(",", fields);
        }
        return null;
    }

    public List<? extends BaseRowModel> getExportData(DynamicObject data, String entityName, String entryName, String suffix) {
        // The suffix is passed on to BeanUtils.dynamicToDto together with the entry's rows and the
        // DTO class chosen from pluginNameMap.
        DynamicObjectCollection col = data.getDynamicObjectCollection(entryName);
        String pluginName = "kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareEntryExportDto";
        pluginName = pluginNameMap.getOrDefault(entityName + "#" + entryName, pluginName);
        return BeanUtils.dynamicToDto(pluginName, null, col, suffix);
    }

    public DynamicObjectCollection collectVoucherData(boolean isIn, String selectFields, List<QFilter> filters, Long wfsceneId, Date wfEndDate) {
        // Loads vouchers, then fetches their write-off records keyed by billid in one query.
        DynamicObjectCollection collection = wfRecordDao.queryVoucherData(selectFields, filters);
        List<Long> ids = collection.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toList());
        Map<String, List<DynamicObject>> map = queryWfEntryMap(isIn, wfsceneId, wfEndDate, "billid", ids);
        for (DynamicObject dyo : collection) {
            // Voucher amount is debit plus credit, e.g. debit 100 and credit 0 give je 100.
            BigDecimal je = dyo.getBigDecimal("debitlocalcurrency").add(dyo.getBigDecimal("creditlocalcurrency"));
            BigDecimal writeoff = dyo.getBigDecimal("writeoff");
            dyo.set("je", je);
            // A voucher with zero writeoff needs no record lookup; its whole amount stays
            // unwritten-off.
            if (BigDecimal.ZERO.compareTo(writeoff) == 0) {
                dyo.set("nowriteoff", je);
                continue;
            }
            // Record groups are keyed by the string form of billid, so the voucher id is read as a
            // string to match.
            List<DynamicObject> wfRecords = map.getOrDefault(dyo.getString("id"), new DynamicObjectCollection());
            // Remaining equals je minus the sum of the records' nowriteoff values: je 100 with
            // records 30 and 50 leaves 20.
            BigDecimal writeOffSum = (BigDecimal) wfRecords.stream().map(o -> o.getBigDecimal("nowriteoff")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            dyo.set("nowriteoff", je.subtract(writeOffSum)); // 当前未核销
        }
        // 移除已全部核销的
        collection.removeIf(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("nowriteoff")) == 0);
        return collection;
    }

    public DynamicObjectCollection collectOutInvoiceData(List<QFilter> filters, Long wfsceneId, Date wfEndDate, boolean isTaxWf) {
        // Rows are invoice item lines: id is the item id, so records are later matched on
        // assbillentryid.
        DynamicObjectCollection collection = wfRecordDao.queryData("sim_vatinvoice", filters, "items.id as id,invoicecode,invoiceno,issuetime as invoicedate,"
                + "invoicetype,invoicestatus,buyername,"
                + "items.goodsname as goodsname,items.amount as invoiceamount,items.taxrate as taxrate,items.tax as taxamount,"
                + "items.writeoffamt as writeoffamt,0.0 as nowriteoff,items.writeofftax as writeofftax,0.0 as nowriteofftax");
        List<Long> ids = collection.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toList());
        // isIn false means the record query also filters by scene and requires both sides.
        Map<String, List<DynamicObject>> map = queryWfEntryMap(false, wfsceneId, wfEndDate, "assbillentryid", ids);
        for (DynamicObject dyo : collection) {

            // Amount mode: remaining is invoiceamount minus the curwfdata of matching records,
            // e.g. 1000 with records of 400 leaves 600; nowriteofftax keeps its placeholder.
            if (!isTaxWf) {
                BigDecimal amount = dyo.getBigDecimal("invoiceamount");
                BigDecimal writeoff = dyo.getBigDecimal("writeoffamt");
                if (BigDecimal.ZERO.compareTo(writeoff) == 0) {
                    dyo.set("nowriteoff", amount);
                    continue;
                }
                List<DynamicObject> wfRecords = map.getOrDefault(dyo.getString("id"), new DynamicObjectCollection());
                BigDecimal writeOffSum = (BigDecimal) wfRecords.stream().map(o -> o.getBigDecimal("curwfdata")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                dyo.set("nowriteoff", amount.subtract(writeOffSum)); // 当前未核销
            } else {
                if (isTaxWf) {
                    // 未核销（税额）
                    BigDecimal taxamount = dyo.getBigDecimal("taxamount");
                    BigDecimal writeofftax = dyo.getBigDecimal("writeofftax");
                    if (BigDecimal.ZERO.compareTo(writeofftax) == 0) {
                        dyo.set("nowriteofftax", taxamount);
                        continue;
                    }
                    List<DynamicObject> wfRecords = map.getOrDefault(dyo.getString("id"), new DynamicObjectCollection());
                    BigDecimal writeOffSum = (BigDecimal) wfRecords.stream().map(o -> o.getBigDecimal("curwfdata")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    dyo.set("nowriteofftax", taxamount.subtract(writeOffSum)); // 当前未核销
                }
            }

        }
        // 移除已全部核销的
        if (!isTaxWf) {
            collection.removeIf(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("nowriteoff")) == 0);
        } else {
            // 移除未核销（税额）= 0的
            if (isTaxWf) {
                collection.removeIf(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("nowriteofftax")) == 0);
            }

        }
        return collection;
    }

    public DynamicObjectCollection collectInInvoiceData(List<QFilter> filters, Long wfsceneId, Date wfEndDate) {
        // Rows are invoice headers; their remaining balance is tracked on tax, total_tax_amount
        // against writeofftax, yet stored in nowriteoff.
        DynamicObjectCollection collection = wfRecordDao.queryData("rim_invoice", filters, "id,invoice_code as invoicecode,invoice_no as invoiceno,"
                + "original_time as originaltime,invoice_info as invoiceinfo,authenticate_flag as authenticateflag,"
                + "saler_name as salername,invoice_amount as invoiceamount,total_tax_amount as taxamount,writeoffamt,writeofftax,0.0 as nowriteoff");
        List<Long> ids = collection.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toList());
        // isIn true with assbillentryid means records are matched on ids and creation date only,
        // without scene or both-sides filters.
        Map<String, List<DynamicObject>> map = queryWfEntryMap(true, wfsceneId, wfEndDate, "assbillentryid", ids);
        for (DynamicObject dyo : collection) {
            // A zero writeofftax leaves the full tax amount unwritten-off without consulting
            // records.
            BigDecimal amount = dyo.getBigDecimal("taxamount");
            BigDecimal writeoff = dyo.getBigDecimal("writeofftax");
            if (BigDecimal.ZERO.compareTo(writeoff) == 0) {
                dyo.set("nowriteoff", amount);
                continue;
            }
            List<DynamicObject> wfRecords = map.getOrDefault(dyo.getString("id"), new DynamicObjectCollection());
            // Remaining equals tax minus the summed curwfdata of records matched to this invoice
            // id.
            BigDecimal writeOffSum = (BigDecimal) wfRecords.stream().map(o -> o.getBigDecimal("curwfdata")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            dyo.set("nowriteoff", amount.subtract(writeOffSum)); // 当前未核销
        }
        // 移除已全部核销的
        collection.removeIf(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("nowriteoff")) == 0);
        return collection;
    }

    public Map<String, List<DynamicObject>> queryWfEntryMap(boolean isIn, Long wfsceneId, Date wfEndDate, String billIdName, List<Long> billIds) {
        // Only records created up to the end of wfEndDate count, with no lower bound, so
        // write-offs from before the window reduce balances too.
        QFilter writeOffTypeIdFilter = new QFilter("wfscene", "=", wfsceneId);
        QFilter billIdFilter = new QFilter("entry." + billIdName, "in", billIds); // billid,assbillentryid
        QFilter wfDateFilter = new QFilter("createtime", "<=", DateUtils.getDayLast(wfEndDate));
        // 排除单对单核销
        QFilter notSingleWfFilter = new QFilter("entry.billid", ">", 0L).and(
                new QFilter("entry.assbillid", ">", 0L));
        DynamicObjectCollection wfRecords ;
        // Input side skips the scene filter, and adds the both-sides filter only when matching on
        // billid; output side always applies scene, id, date and both-sides filters.
        if (isIn) {
            wfRecords = wfRecordDao.queryInWfEntryData("assbillentryid".equals(billIdName) ? Arrays.asList(billIdFilter, wfDateFilter) : Arrays.asList(billIdFilter, wfDateFilter, notSingleWfFilter));
        } else {
            wfRecords = wfRecordDao.queryWfEntryData(Arrays.asList(writeOffTypeIdFilter, billIdFilter, wfDateFilter, notSingleWfFilter));
        }
        // Groups records by the string value of the key field, e.g. two rows with billid 7 end up
        // under "7".
        return (Map<String, List<DynamicObject>>) wfRecords.stream().collect(Collectors.groupingBy((o) -> o.getString(billIdName)));
    }
}
