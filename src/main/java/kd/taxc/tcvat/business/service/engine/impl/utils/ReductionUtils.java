/*
 * Builds the tax-reduction rows of a VAT declaration draft. setCommon creates one detail row per
 * rule, holding the rule's reduction id, code, name and type and the summed "amount" of its
 * accounting rows as currentamount. groupSummaryData groups rows like these by reduction id, code
 * and name and sums their current amounts. It then reads the previous declaration's closing
 * balance from tcvat_ybnsr_jsxm as each group's opening balance. It emits one summary row per
 * group whose entity type getEntityType picks from the template type.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.constant.DraftConstant;

public class ReductionUtils {

    /**
     * Joins id, code and name into the grouping key; split takes a regex, so the pipe has to be
     * escaped when the key is taken apart again.
     */
    private static final String FIELD_SEPARATER = "|";
    private static final String PAGE_FZ_TAX_REDUCETION_SUM = "tcvat_fz_taxreduce_sum";
    private static final String TCVAT_YBNSR_JSXM = "tcvat_ybnsr_jsxm";

    /**
     * 按减免性质分组汇总本期发生额，并取上期期末余额作为期初余额
     */
    public static List<DynamicObject> groupSummaryData(String templateType, TcvatEngineModel model,
                                                       List<DynamicObject> summaryList) {
        // Stays empty and is returned as is when summaryList is empty.
        List<DynamicObject> summaryGroupList = new ArrayList<>();
        DraftMetaDataInfo taxReductionMetaData = model.getDraftMetaDataDTO().getTaxReduction();
        if (summaryList.size() > 0) {
            // The serial number of the first row is stamped on every summary row, so all input
            // rows are expected to share one serialno.
            String serialno = summaryList.get(0).getString("serialno");
            Map<String, List<DynamicObject>> currentDataMap = new HashMap<>(summaryList.size());
            for (DynamicObject dynamicObject : summaryList) {
                String code = dynamicObject.getString("taxreductioncode");
                String name = dynamicObject.getString("taxreductionname");
                Long id = dynamicObject.getLong("taxreductionid");
                // For example id 1001, code "0001" and name "A" give "1001|0001|A"; rows with the
                // same three values fall into one group.
                String uniqueKey = id + FIELD_SEPARATER + code + FIELD_SEPARATER + name;
                if (null != currentDataMap.get(uniqueKey) && currentDataMap.get(uniqueKey).size() > 0) {
                    List<DynamicObject> collection = currentDataMap.get(uniqueKey);
                    collection.add(dynamicObject);
                    currentDataMap.put(uniqueKey, collection);
                } else {
                    List<DynamicObject> collection = new ArrayList<>();
                    collection.add(dynamicObject);
                    currentDataMap.put(uniqueKey, collection);
                }
            }
            // Row numbers (ewbhxh) start at 2 and advance only for groups that are kept, so
            // dropped groups leave no gaps; the order follows HashMap iteration, not the input
            // order.
            int index = 2;
            for (Map.Entry<String, List<DynamicObject>> entry : currentDataMap.entrySet()) {
                MainEntityType entityType = getEntityType(templateType, taxReductionMetaData);
                DynamicObject summary = new DynamicObject(entityType);
                summary.set("serialno", serialno);
                String key = entry.getKey();
                String[] strings = key.split("\\" + FIELD_SEPARATER);
                // This key drops the id and keeps "code|name"; it is matched against
                // swsxdmjsmsextval in the previous declaration and stored as uniquekey.
                String uniqueKey = strings[1] + FIELD_SEPARATER + strings[2];
                Long swsxdmId = Long.parseLong(strings[0]);
                BigDecimal currentTotalAmount = BigDecimal.ZERO;
                BigDecimal qcye = BigDecimal.ZERO;
                for (DynamicObject dyo : entry.getValue()) {
                    currentTotalAmount = currentTotalAmount.add(dyo.getBigDecimal("currentamount"));
                }
                DynamicObject lastData = null;
                // Small-scale template: takes the first month from getRealQuarter, turns it into a
                // date with "-01", and asks PeriodService for the preceding tax period; the
                // previous declaration is then queried for that range with flag 0.
                if("zzsxgmnsr".equals(templateType)) {
                    List<String> list =
                            TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),
                                    model.getOrgId(), (String) model.getCustom().get("skssqq"),
                                    (String) model.getCustom().get("skssqz"));
                    Map<String, Date> mapDate = PeriodService.preTaxPeriod(model.getOrgId(), DateUtils.stringToDate(list.get(0) + "-01"));
                    lastData = YbnsrService.queryYbnsr(model.getOrgId(), "zzsxgmnsr", DateUtils.format(mapDate.get("startDate")), DateUtils.format(mapDate.get("endDate")), 0, null);
                    summary.set("taxperiod", model.getStartDate().substring(0, 7));
                }else {
                    // For these two templates this value is overwritten below by the template type
                    // whenever the entity has a taxpayertype property.
                    if ("zzsybnsr_zjg".equals(templateType) || "zzsybnsr_ybhz".equals(templateType)) {
                        summary.set("taxpayertype", model.getCustom().get("taxPayerType"));
                    }
                    // Templates outside these five summary or branch types carry a draft id
                    // (default 0L) and a taxperiod; the five instead carry start and end dates
                    // parsed from the model.
                    if(!"zzsybnsr_zjg".equals(templateType) && !"zzsybnsr_ybhz".equals(templateType) && !"zzsybnsr_hz_zjg".equals(templateType) && !"zzsybnsr_fzjg".equals(templateType) && !"zzsybnsr_yz_zjg".equals(templateType)) {
                        if (summary.containsProperty("sbbid")) {
                            summary.set("sbbid", model.getCustom().getOrDefault("draftid", 0L));
                        }
                        summary.set("taxperiod", model.getCustom().get("taxperiod"));
                    }else {
                        summary.set("startdate", DateUtils.stringToDate(model.getStartDate()));
                        summary.set("enddate", DateUtils.stringToDate(model.getEndDate()));
                        if (summary.containsProperty("taxpayertype")) {
                            summary.set("taxpayertype", templateType);
                        }
                    }
                    // zzsybnsr uses the same preceding-period lookup as the small-scale template;
                    // every other template queries with the model's own dates and flag -1.
                    if ("zzsybnsr".equals(templateType)) {
                        List<String> list =
                                TaxDeclarationService.getRealQuarter(model.getDraftMetaDataDTO().getDraftPurpose(),
                                        model.getOrgId(), (String) model.getCustom().get("skssqq"),
                                        (String) model.getCustom().get("skssqz"));
                        Map<String, Date> mapDate = PeriodService.preTaxPeriod(model.getOrgId(), DateUtils.stringToDate(list.get(0) + "-01"));
                        lastData = YbnsrService.queryYbnsr(model.getOrgId(), templateType, DateUtils.format(mapDate.get("startDate")), DateUtils.format(mapDate.get("endDate")), 0, null);
                    }else {
                        lastData = YbnsrService.queryYbnsr(model.getOrgId(), templateType, model.getStartDate(), model.getEndDate(), -1, null);
                    }
                }


                // The opening balance is the qmye of the jsxm row that belongs to the previous
                // declaration and matches either code|name or the reduction id; it stays zero when
                // there is no previous declaration or no matching row.
                if (null != lastData) {
                    Long sbbid = lastData.getLong("id");
                    QFilter idFilter = new QFilter("sbbid", "=", String.valueOf(sbbid));
                    QFilter keyFilter = new QFilter("swsxdmjsmsextval", "=", uniqueKey)
                            .or(new QFilter("swsxdm", "=", swsxdmId));
                    DynamicObject jsxmData = QueryServiceHelper.queryOne(TCVAT_YBNSR_JSXM,
                            "id,qmye",
                            new QFilter[]{idFilter, keyFilter});
                    if (null != jsxmData) {
                        qcye = jsxmData.getBigDecimal("qmye");
                    }
                }
                // Groups with both a zero opening balance and a zero current amount are skipped;
                // compareTo treats 0.00 as zero, where equals would not.
                if (qcye.compareTo(BigDecimal.ZERO) == 0 && currentTotalAmount.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
                summary.set("qcye", qcye);
                summary.set("bqfse", currentTotalAmount);

                // Amount due for reduction equals opening plus current, e.g. 100 + 50 = 150.
                BigDecimal bqydjse = qcye.add(currentTotalAmount);
                summary.set("bqydjse", bqydjse);

                // Creator and modifier are both the current request user; the two timestamps come
                // from separate Date calls.
                summary.set("creater", RequestContext.get().getUserId());
                summary.set("createdate", new Date());
                summary.set("modifier", RequestContext.get().getUserId());
                summary.set("modifydate", new Date());
                summary.set("ewbhxh", index);
                summary.set("taxreductionid", swsxdmId);
                summary.set("taxreductioncode", strings[1]);
                summary.set("taxreductionname", strings[2]);
                summary.set("uniquekey", uniqueKey);
                summary.set("org", model.getOrgId());
                summary.set("deadline", model.getCustom().get("deadLine"));
                summaryGroupList.add(summary);
                index ++;
            }
        }

        return summaryGroupList;
    }

    /**
     * 获取实体类型
     */
    public static MainEntityType getEntityType(String templateType, DraftMetaDataInfo taxReductionMetaData) {
        MainEntityType entityType;
        Map<String, String> detailMap = taxReductionMetaData.getDetailMetaDataNameMap();
        if ("zzsybnsr_zjg".equals(templateType) || "zzsybnsr_ybhz".equals(templateType) || "zzsybnsr_hz_zjg".equals(templateType) || "zzsybnsr_yz_zjg".equals(templateType)) {
            entityType = EntityMetadataCache.getDataEntityType(detailMap.get(DraftConstant.YBHZ_TAX_REDUCETION_SUM));
        } else if ("zzsybnsr_fzjg".equals(templateType)) {
            entityType = EntityMetadataCache.getDataEntityType(PAGE_FZ_TAX_REDUCETION_SUM);
        } else {
            entityType = EntityMetadataCache.getDataEntityType(detailMap.get("tcvat_taxreduce_sum"));
        }
        return entityType;
    }

    /**
     * 设置公共字段
     */
    public static DynamicObject setCommon(EngineModel model, List<DynamicObject> accountingList, DynamicObject
            rule, String serialno,DraftMetaDataInfo taxReductionMetaData) {
        // Creates a new row of the draft's account entity; the rule must have a non-null
        // deductiontype, whose id, number and name are copied.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(taxReductionMetaData.getAccountMetaDataName());
        dynamicObject.set("serialno", serialno);
        dynamicObject.set("org", model.getOrgId());
        dynamicObject.set("description", rule.getString("name"));
        dynamicObject.set("ruleid", rule.get("id"));
        dynamicObject.set("taxreductionid", rule.getDynamicObject("deductiontype").get("id"));
        dynamicObject.set("taxreductioncode", rule.getDynamicObject("deductiontype").get("number"));
        dynamicObject.set("taxreductionname", rule.getDynamicObject("deductiontype").getString("name"));
        dynamicObject.set("taxreductiontype", rule.getString("reductiontype"));
        // currentamount is the total of the "amount" field over accountingList, computed by
        // IncomeUtils.getInvoiceTotalAmount.
        BigDecimal totalAmount = IncomeUtils.getInvoiceTotalAmount(accountingList, "amount");
        dynamicObject.set("currentamount", totalAmount);
        dynamicObject.set("creater", RequestContext.get().getUserId());
        dynamicObject.set("createdate", new Date());
        dynamicObject.set("modifier", RequestContext.get().getUserId());
        dynamicObject.set("modifydate", new Date());
        dynamicObject.set("deadline", model.getCustom().get("deadLine"));
        dynamicObject.set("taxpayertype", model.getCustom().get("taxPayerType"));
        return dynamicObject;
    }
}
