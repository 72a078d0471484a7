/*
 * Supports the data-sheet drafts of VAT declarations. Static helpers add up cells of a report data
 * map whose keys read "template#row#column", read one row's amount from the stored summary report,
 * and refresh the accrual plan on an existing draft record. fetchMdtsYtse runs the MDTS rules of
 * every org and period in an engine model through the shared thread pool, and accumulates the
 * amounts per rule type and dimension key. createMultiReport builds a DeclareRequestModel for the
 * TSCOO1 multi-table model, serializes it to JSON and hands it to the report service to create the
 * report.
 */
package kd.taxc.tcvat.business.service.zlb;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.helper.tpo.declare.MultiDeclareReportDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.TsdStatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.DraftRequest;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.business.service.engine.task.ybnsr.YbnsrNewRuleSettingTask;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 资料表服务类
 */
public class ZlbService {
    /**
     * Page number handed to each rule task in fetchMdtsYtse.
     */
    private static final String PAGE_ACCOUNTING_DETAIL = "tcvat_accdetail_income";
    /**
     * Draft entity that updateJtynse loads for "nssb" drafts.
     */
    public static final String ENTITY = "tctb_draft_main";
    /**
     * Builds the dimension grouping function and groups task results; it is held per instance, so
     * the static helpers do not use it.
     */
    private final DimensionServiceHelper dimensionServiceHelper = new DimensionServiceHelper();

    public static BigDecimal calcTotalAmount(Map<String, String> dataResult, String... keys) {
        // Starts from zero and adds the value under each key in order, after converting it with
        // BigDecimalUtil; with no keys the result is zero.
        BigDecimal result = BigDecimal.ZERO;
        for (String key : keys) {
            BigDecimal decimal = BigDecimalUtil.toBigDecimal(dataResult.get(key));
            result = BigDecimalUtil.addObject(result, decimal);
        }
        return result;
    }

    /**
     * 一般纳税人 综合申报表 实缴计提应纳税额合计
     */
    public static BigDecimal calcYbnsrSjjtYnseSum(Map<String, String> dataResult) {
        // Adds both columns of row 34 and the ybxm column of rows 42, 50 and 58 of the general
        // taxpayer sheet.
        return calcTotalAmount(dataResult, "tcvat_zlb_ybnsr#34#ybxm", "tcvat_zlb_ybnsr#34#jzjtxm", "tcvat_zlb_ybnsr#42#ybxm", "tcvat_zlb_ybnsr#50#ybxm", "tcvat_zlb_ybnsr#58#ybxm");
    }

    /**
     * 汇总申报表 实缴计提应纳税额合计
     */
    public static BigDecimal calcHzSjjtYnseSum(Map<String, String> dataResult) {
        // Same sum on the summary sheet, where the later rows sit at 45, 53 and 61 instead.
        return calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#34#ybxm", "tcvat_zlb_zzsybnsr_ybhz#34#jzjtxm",
                "tcvat_zlb_zzsybnsr_ybhz#45#ybxm", "tcvat_zlb_zzsybnsr_ybhz#53#ybxm", "tcvat_zlb_zzsybnsr_ybhz#61#ybxm");
    }

    /**
     * 汇总申报表 第31行应纳税额合计
     */
    public static BigDecimal calcHzjsYnseSum(Map<String, String> dataResult) {
        return calcTotalAmount(dataResult, "tcvat_zlb_zzsybnsr_ybhz#31#ybxm", "tcvat_zlb_zzsybnsr_ybhz#31#jzjtxm");
    }

    /**
     * 小规模纳税人综合申报表 实缴计提应纳税额合计
     */
    public static BigDecimal calcXgmSjjtYnseSum(Map<String, String> dataResult) {
        // Adds the hj column of rows 10, 17, 24 and 31 of the small-scale sheet.
        return calcTotalAmount(dataResult, "tcvat_zlb_xgmnsr#10#hj", "tcvat_zlb_xgmnsr#17#hj", "tcvat_zlb_xgmnsr#24#hj", "tcvat_zlb_xgmnsr#31#hj");

    }

    /**
     * 获取汇总申报表指定行次的金额
     */
    public static BigDecimal queryHzZlbAmount(String orgId, String skssqq, String skssqz, String templateType, String ewblxh, String amountName) {
        // Finds the stored report header for the org, template and period; without one, the amount
        // is zero.
        DynamicObject zlb = YbnsrService.queryYbnsr(orgId, templateType, skssqq, skssqz, 0, null);
        if (zlb != null) {
            String zlbId = zlb.getString("id");
            // Row lines are always read from the tcvat_zlb_zzsybnsr_ybhz entity, whatever template
            // type was passed, filtered to this header and row number.
            DynamicObjectCollection query = QueryServiceHelper.query("tcvat_zlb_zzsybnsr_ybhz", amountName,
                    new QFilter[]{
                            new QFilter("sbbid", "=", zlbId),
                            new QFilter("ewblxh", "=", ewblxh)
                    });
            // Sums the requested column over all matching lines; for example, two lines of 100 and
            // 50 give 150, and no lines give zero through orElse.
            return query.stream()
                    .map(o -> o.getBigDecimal(amountName))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);
        }
        return BigDecimal.ZERO;
    }

    public static void updateJtynse(String draftpurpose, String templatetype, BigDecimal jtynsesum, String orgid, String skssqq, String skssqz) {
        // Looks up the existing draft by template, org, period and purpose. Nothing is saved when
        // no draft exists or when the purpose is neither "sjjt" nor "nssb".
        DynamicObject draftObject = StatusUtils.queryOne(templatetype, orgid, skssqq, skssqz, draftpurpose);
        //实缴计提的草稿需要更新计提应纳税额合计
        if ("sjjt".equals(draftpurpose) && draftObject != null) {
            // Only the "sjjt" branch stores jtynsesum; both branches then set the accrual plan id
            // before saving.
            DynamicObject jtDraftObj = TsdStatusUtils.loadSingle(draftObject.get("id"));
            jtDraftObj.set("jtynsesum", jtynsesum);
            DeclareServiceHelper.setAccrualPlanId(orgid, skssqq, skssqz, draftpurpose, jtDraftObj);
            SaveServiceHelper.save(new DynamicObject[]{jtDraftObj});
        }
        if ("nssb".equals(draftpurpose) && draftObject != null) {
            String id = draftObject.getString("id");
            // The "nssb" branch ignores jtynsesum and only refreshes the accrual plan id on the
            // tctb_draft_main record.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ENTITY);
            DeclareServiceHelper.setAccrualPlanId(orgid, skssqq, skssqz, draftpurpose, object);
            SaveServiceHelper.save(new DynamicObject[]{object});
        }

    }

    /**
     * 抓取免抵退金额
     */
    public Map<String, Map<String, BigDecimal>> fetchMdtsYtse(String[] mdType, TcvatEngineModel engineModel) throws Exception {
        Map<String, Map<String, BigDecimal>> ytseByType = new HashMap<>(16);
        // No requested types means no work and an empty map.
        if (mdType == null || mdType.length == 0) {
            return ytseByType;
        }
        // One serial number is shared by every rule task started in this call.
        String serialno = UUID.randomUUID();
        String orgId = engineModel.getOrgId();
        String orglistStr;
        // The org list comes from the first source present: "hzsbOrgList", then "orglist", then
        // the engine model's own org wrapped as a one-element JSON array. Each is parsed as a JSON
        // array of longs.
        Object hzsbOrgList = engineModel.getCustom().get("hzsbOrgList");
        if (hzsbOrgList != null) {
            orglistStr = hzsbOrgList.toString();
        } else if (engineModel.getCustom().get("orglist") != null) {
            orglistStr = engineModel.getCustom().get("orglist").toString();
        } else {
            orglistStr = "[" + orgId + "]";
        }
        List<Long> orglist = JSON.parseArray(orglistStr, Long.class);
        // Dropping duplicate org ids keeps an org's amounts from being added twice.
        orglist = orglist.stream().distinct().collect(Collectors.toList());
        String startDate = engineModel.getStartDate();
        String endDate = engineModel.getEndDate();

        List<String> periodList = PeriodService.getPeriodList(DateUtils.stringToDate2(startDate), DateUtils.stringToDate2(endDate));
        // Built once and reused for every org and period, so all results share the same grouping
        // keys.
        Function<DynamicObject, String> groupByFunction = dimensionServiceHelper.dimensionGroupByFunction(engineModel);
        for (Long org : orglist) {
            String rulePurpose = "nssb";
            // Rules are picked for the draft purpose in the custom map, which defaults to "nssb"
            // when blank.
            if (StringUtils.isNotBlank(engineModel.getCustom().get("draftpurpose"))) {
                rulePurpose = (String) engineModel.getCustom().get("draftpurpose");
            }
            List<DynamicObject> mdtsRules = (List) RuleUtils.getSharingAndOrgRules(org, RuleTypeEnum.MDTS, "ybnsr", rulePurpose).get(RuleTypeEnum.MDTS);
            for (String period : periodList) {
                for (DynamicObject rule : mdtsRules) {
                    String type = rule.getString("mdtype");
                    if (isExist(mdType, type)) {
                        // Mutates the shared engine model so the task runs for this org; after the
                        // loop, the model keeps the last processed org id.
                        engineModel.setOrgId(org.toString());
                        YbnsrNewRuleSettingTask mdtsTask = new YbnsrNewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, engineModel,
                                rule.getDynamicObjectCollection("entryentity"), serialno, PAGE_ACCOUNTING_DETAIL, "", "", "amount", period);
                        List<Future<Object>> mdtsFuture = ThreadPoolsService.getInstance().submitReturnFuture(mdtsTask);
                        // Blocks until the submitted task finishes, then collects its rows.
                        List<DynamicObject> mdtsList = EngineTask.getFutureList(mdtsFuture);
                        Map<String, List<DynamicObject>> amountDetailMap = dimensionServiceHelper.groupByAccountOrgAndDimension(mdtsList, new HashMap<>(mdtsList.size()), groupByFunction);
                        // Reuses the map already built for this type, so amounts accumulate across
                        // orgs, periods and rules of the same type. For example, key K with 100 in
                        // one period and 30 in the next ends at 130.
                        Map<String, BigDecimal> result = ytseByType.getOrDefault(type, new HashMap<>(10));
                        for (Map.Entry<String, List<DynamicObject>> stringListEntry : amountDetailMap.entrySet()) {
                            BigDecimal amount = stringListEntry.getValue().stream()
                                    .map(s -> s.getBigDecimal("amount"))
                                    .reduce(BigDecimal.ZERO, BigDecimal::add);
                            // A key seen for the first time starts from zero.
                            BigDecimal rs = result.get(stringListEntry.getKey()) == null? BigDecimal.ZERO: result.get(stringListEntry.getKey());
                            rs = rs.add(amount);
                            result.put(stringListEntry.getKey(), rs);
                        }
                        ytseByType.put(type, result);
                    }
                }
            }
        }
        return ytseByType;
    }

    /**
     * Linear search by equals; a null array matches nothing.
     */
    private static boolean isExist(String[] mdType, String type) {
        if (mdType == null) {
            return false;
        }
        for (String item : mdType) {
            if (item.equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 创建多表申报数据
     */
    public TaxResult<Map> createMultiReport(DraftRequest requestVo, String templateType, Map<String, Object> extendMap, Map<String, String> businessMap) {
        String orgId = requestVo.getOrgId();
        Date startDate = requestVo.getStartDate();
        Date endDate = requestVo.getEndDate();

        DeclareRequestModel requestModel = new DeclareRequestModel();
        // The business map is copied into the request model's own map instead of replacing it.
        requestModel.getBusinessMap().putAll(businessMap);
        // Uses the same TSCOO1 model as FjsffpDeclarePlugin, with a newly generated report id.
        requestModel.setModelId(MultiTableEnum.getModelIdByNumber(MultiTableEnum.TSCOO1.getModel()));
        requestModel.setId(TaxDeclarePluginService.generateSBBId(null));
        // orgId must be a decimal string, because Long.parseLong throws otherwise.
        requestModel.setOrgId(Long.parseLong(orgId));
        requestModel.setTemplateType(templateType);
        requestModel.setSkssqq(DateUtils.format(startDate));
        requestModel.setSkssqz(DateUtils.format(endDate));
        requestModel.setExtendParams(extendMap);

        // The model is sent as JSON text, and the service's TaxResult is returned unchanged.
        return MultiDeclareReportDataServiceHelper.create(SerializationUtils.toJsonString(requestModel));
    }
}
