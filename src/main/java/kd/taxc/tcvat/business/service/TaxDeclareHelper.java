/*
 * Works out an organization's VAT classification for a tax period and runs the checks that gate
 * building a draft or a declaration report. getTaxPayerType combines the org change record with
 * any summary declaration plan to pick a taxpayertype code. getTemplateType adds org pre-checks
 * and zero-declaration handling to turn that code into a templatetype. doDraftVerify and
 * doDeclareVerify chain license, org, period and type checks and return EngineResponse lists whose
 * data maps carry org, period and templatetype. generateTaxFillBill starts an opening-data
 * download and polls the shared "bdtaxr" AppCache until a status appears or about 150 seconds
 * pass, while other helpers query drafts, policy confirmations, deadlines, season boundaries and
 * cell-key value maps.
 */
package kd.taxc.tcvat.business.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.event.tsate.TsateEventHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tsate.QcxzServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tcvat.declare.TaxFillConstant;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvat.business.dao.declare.DeclareReportDao;
import kd.taxc.tcvat.business.service.declare.TcvatDeclareBeforeLoadTask;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.rule.RuleService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 工具类，提供申报相关助手方法
 */
public class TaxDeclareHelper {

    private static final Log LOGGER = LogFactory.getLog(TaxDeclareHelper.class);

    /**
     * Instance-level rule service; parseAssgrpFilter is the only member that reads it, so the
     * static helpers work without creating this class.
     */
    private final RuleService ruleService = new RuleService();

    /**
     * Maps the plan's summaryorgtype values "2", "3" and "4" to localized enterprise labels for
     * getTaxPayerType's messages; any other summaryorgtype yields null from get, which
     * String.format prints as "null" wherever the template has a placeholder.
     */
    private static final Map<String,String> ENTERPRIESTYPEMAP = new HashMap<String,String>(3);
    static{
        ENTERPRIESTYPEMAP.put("2", ResManager.loadKDString("铁路运输企业", "TaxDeclareHelper_0", "taxc-tcvat", new Object[0]));
        ENTERPRIESTYPEMAP.put("3", ResManager.loadKDString("邮政企业", "TaxDeclareHelper_1", "taxc-tcvat", new Object[0]));
        ENTERPRIESTYPEMAP.put("4", ResManager.loadKDString("电信企业", "TaxDeclareHelper_2", "taxc-tcvat", new Object[0]));
    }
    /**
     * 获取引擎模型，调用引擎并注入实现类
     * @param draftDto
     * @return
     */
    public static TcvatEngineModel buildEngineModel(DraftDto draftDto, IPageCache pageCache) {
        // Only the prelevyrate entry of the template lookup is used; it is set on the DTO before
        // getStrategy so the strategy choice can depend on it. The entry exists only for
        // summaryorgtype "5" plans with summaryway "1" or "3", so in every other case, including
        // an early orgmsg return, null is stored.
        Map<String, Object> cache = getTemplateType("draft", draftDto.getOrgId().toString(),
                draftDto.getStartDateToString(), draftDto.getEndDateToString(), draftDto.getDraftPurpose());
        draftDto.setPrelevyrate((String)cache.get("prelevyrate"));
        TcvatStrategy strategy = TcvatDraftService.getStrategy(draftDto);
        // The org, period, taxpayer type and purpose come from the DTO together with the literal
        // "1"; the result is cast to TcvatEngineModel, so the chosen strategy must produce one.
        TcvatEngineModel engineModel = (TcvatEngineModel) strategy.buildEngineModel(draftDto.getOrgId().toString(),draftDto.getStartDateToString()
                ,draftDto.getEndDateToString(),draftDto.getTaxPayerType(),pageCache,draftDto.getDraftPurpose(),"1");

        return engineModel;
    }

    /**
     * 获取引擎模型，调用引擎并注入实现类
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static TcvatEngineModel buildEngineModel(String orgId,String skssqq , String skssqz ,
                                                    String taxPayerType, IPageCache pageCache,String draftPurpose) {
        // Same flow as the DTO overload, but the prelevyrate from the template lookup goes
        // straight into getStrategy with the caller's taxPayerType instead of travelling on a DTO.
        Map<String, Object> cache = getTemplateType("draft", orgId, skssqq, skssqz, draftPurpose);
        TcvatStrategy strategy = TcvatDraftService.getStrategy(taxPayerType,(String)cache.get("prelevyrate"));
        TcvatEngineModel engineModel = (TcvatEngineModel) strategy.buildEngineModel(orgId,skssqq,skssqz,taxPayerType,pageCache,draftPurpose,"1");

        return engineModel;
    }

    /**
     * 获取纳税人类型
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static Map<String, Object> getTaxPayerType(String orgId, Date startDate, Date endDate) {
        // Keys set on every path: deadLine, taxenddate and taxpayertype; planid, summaryway,
        // declareType, hzOrgId, prelevyrate and taxpayertypemsg appear only on the plan paths
        // below.
        Map<String,Object> cache = new HashMap<String,Object>(16);
        DynamicObject declarePlanObject = null;
        DynamicObject dynamicObject = null;
        // Both lookups need a non-blank org id and both dates; if any is missing they stay null,
        // so the result is "othertype" with taxenddate taken from endDate and no plan handling.
        if (StringUtils.isNotBlank(orgId) && startDate != null && endDate != null) {
            //纳税汇总方案
            declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.parseLong(orgId), startDate, endDate);
            dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, startDate);
        }
        LOGGER.info("TaxDeclareHelper  getTaxPayerType declarePlanObject:{},dynamicObject:{},orgId:{}",SerializationUtils.toJsonString(declarePlanObject),SerializationUtils.toJsonString(dynamicObject),orgId);

        cache.put("deadLine", dynamicObject != null ? dynamicObject.getString("deadline") : null);
        //纳税人类型
        String taxpayertype = (null != dynamicObject) ? "zzs"+dynamicObject.getString("taxpayertype") : "othertype";
        // Without a change record the caller's endDate stands in as taxenddate; either way it is
        // stored as a formatted string.
        Date taxenddate = (null != dynamicObject) ? dynamicObject.getDate("taxenddate") : endDate;
        cache.put("taxenddate", DateUtils.format(taxenddate));

        cache.put("taxpayertype", taxpayertype);

        // Without a summary declaration plan the plain type is final; everything below applies
        // only to orgs covered by a plan.
        if (null == declarePlanObject){
            return cache;
        }

        // Inside a plan only "zzsybnsr" continues; any other type, including "othertype" from a
        // missing change record, is downgraded to "othertype" with a message built from the plan's
        // summaryorgtype label.
        if (! "zzsybnsr".equals(taxpayertype)){
            cache.put("taxpayertype", "othertype");
            cache.put("taxpayertypemsg", String.format(ResManager.loadKDString("暂不支持小规模纳税人汇总缴纳增值税。", "TaxDeclareHelper_3", "taxc-tcvat", new Object[0]),ENTERPRIESTYPEMAP.get(declarePlanObject.getString("summaryorgtype"))));
            return cache;
        }

        // The plan is non-null here, so stepsummary comes from it; when it is "true" the org keeps
        // plain "zzsybnsr" and the plan rows are never read.
        String stepsummary = (null != declarePlanObject) ?  declarePlanObject.getString("stepsummary") : "false";
        if ("true".equals(stepsummary)){
            return cache;
        }
        DynamicObjectCollection orgrow = declarePlanObject.getDynamicObjectCollection("orgrow");
        LOGGER.info("TaxDeclareHelper  getTaxPayerType orgrow:{},orgId:{}",SerializationUtils.toJsonString(orgrow),orgId);
        //当前申报类型
        String declareType = null;
        String hzOrgId;
        String hzOrgName = "";
        String currentOrgName = "";
        // Scans every plan row: the row whose orgid id equals orgId supplies declareType and
        // currentOrgName, and any row with declaration "2" supplies hzOrgId and hzOrgName, the
        // last such row winning if there are several. If orgId has no row, declareType stays null
        // and the branches below end in "othertype".
        for (DynamicObject object : orgrow) {
            String orgid = object.getDynamicObject("orgid").getString("id");
            if (orgId.equals(orgid)) {
                //申报类型
                declareType = object.getString("declaration");
                currentOrgName = object.getString("orgname");
                cache.put("declareType",declareType);
            }
            //汇总申报组织id
            if ("2".equals(object.getString("declaration"))) {
                hzOrgName = object.getString("orgname");
                hzOrgId = orgid;
                cache.put("hzOrgId",hzOrgId);
            }
        }

        // Stored before branching so every outcome below, including "othertype", carries the plan
        // id and summary way.
        cache.put("planid", declarePlanObject.getString("id"));
        cache.put("summaryway", declarePlanObject.getString("summaryway"));
        // For summaryorgtype "1", declaration "2" yields "zzsybnsr_zjg" and "3" yields
        // "zzsybnsr_fzjg"; any other declaration falls through to the next check, which, since
        // summaryorgtype is not "5", lands in the final else with "othertype" and the not-yet-open
        // message.
        if ("1".equals(declarePlanObject.getString("summaryorgtype"))) {
            if ("2".equals(declareType)) {
                cache.put("taxpayertype","zzsybnsr_zjg");
                return cache;
            } else if ("3".equals(declareType)) {
                cache.put("taxpayertype","zzsybnsr_fzjg");
                return cache;
            }

        }

        // For summaryorgtype "5" the result depends on summaryway and declaration; e.g. summaryway
        // "1" with declaration "2" gives "zzsybnsr_yz_zjg". A combination matched by no inner
        // branch ends as plain "othertype" without a message.
        if ("5".equals(declarePlanObject.getString("summaryorgtype"))) {
            //直接汇总
            if ("2".equals(declarePlanObject.getString("summaryway"))) {
                if ("2".equals(declareType)) {
                    cache.put("taxpayertype", "zzsybnsr_ybhz");
                    return cache;
                } else if ("3".equals(declareType)) {
                    cache.put("taxpayertype","zzsybnsr");
                    // The type stays "zzsybnsr" but a message is attached; doDraftVerify and
                    // verifyDeclareTaxpayerType both stop on "zzsybnsr" plus a message, so this
                    // org gets no draft or report of its own unless the declaration is a zero
                    // declaration.
                    cache.put("taxpayertypemsg", String.format(ResManager.loadKDString("%1$s已被%2$s汇总申报，最终申报数据以汇总申报数据为准。", "TaxDeclareHelper_4", "taxc-tcvat", new Object[0]),currentOrgName,hzOrgName));
                    return cache;
                }
            //预征汇总
            } else if ("1".equals(declarePlanObject.getString("summaryway"))) {
                // prelevyrate is copied only for summaryway "1" and "3"; buildEngineModel reads it
                // back to pick the strategy.
                cache.put("prelevyrate",declarePlanObject.getString("prelevyrate"));
                if ("2".equals(declareType)) {
                    cache.put("taxpayertype","zzsybnsr_yz_zjg");
                    return cache;
                } else if ("3".equals(declareType)) {
                    cache.put("taxpayertype","zzsybnsr_yz_fzjg");
                    cache.put("taxpayertypemsg", String.format(ResManager.loadKDString("%s为预征汇总申报的分支机构，无需生成底稿，可在总机构底稿中查看分支机构数据。", "TaxDeclareHelper_5", "taxc-tcvat", new Object[0]),currentOrgName));
                    return cache;
                }
            //仅汇总，不分配不预征
            } else if ("3".equals(declarePlanObject.getString("summaryway"))) {
                cache.put("prelevyrate",declarePlanObject.getString("prelevyrate"));
                if ("2".equals(declareType)) {
                    cache.put("taxpayertype","zzsybnsr_hz_zjg");
                    return cache;
                } else if ("3".equals(declareType)) {
                    cache.put("taxpayertype","zzsybnsr_hz_fzjg");
                    cache.put("taxpayertypemsg", String.format(ResManager.loadKDString("%s为“仅汇总，不分配不预征”的分支机构，无需生成底稿，可在总机构底稿中查看分支机构数据。", "TaxDeclareHelper_6", "taxc-tcvat", new Object[0]),currentOrgName));
                    return cache;
                }
            }
            // Reached when summaryorgtype is "5" but summaryway or declaration matches no branch
            // above.
            cache.put("taxpayertype","othertype");
            return cache;
        }else{
            // Reached for any summaryorgtype other than "1" or "5", and also for "1" with a
            // declaration other than "2" or "3".
            cache.put("taxpayertype","othertype");
            cache.put("taxpayertypemsg", String.format(ResManager.loadKDString("“%s”企业增值税汇总申报暂未开放，敬请期待。", "TaxDeclareHelper_7", "taxc-tcvat", new Object[0]),ENTERPRIESTYPEMAP.get(declarePlanObject.getString("summaryorgtype"))));
        }
        return cache;
    }

    /**
     * 获取模版类型
     * @param type
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static Map<String,Object> getTemplateType(String type, String orgId, String startDate, String endDate) {
        // Shorthand that fixes the draft purpose to "nssb".
        return getTemplateType(type, orgId, startDate, endDate, "nssb");
    }

    /**
     * 获取模版类型
     * @param type
     * @param orgId
     * @param startDate
     * @param endDate
     * @param draftPurpose 底稿用途
     * @return
     */
    public static Map<String, Object> getTemplateType(String type, String orgId, String startDate, String endDate, String draftPurpose) {
        //模版类型 一般纳税人:zzsybnsr  小规模纳税人:zzsxgmnsr
        String templateType = "";
        // The start and end strings are parsed here for the pre-check and type lookup;
        // getDeclareMain receives the original strings and parses them again.
        Date skssqq = DateUtils.stringToDate(startDate);
        Date skssqz = DateUtils.stringToDate(endDate);
        // A non-empty map from the pre-check holds only an orgmsg entry and is returned as is, so
        // callers must test orgmsg before reading templatetype, which is absent in that case.
        Map<String,Object> cache = checkBeforeGetTemplateType(orgId, skssqq, skssqz);
        LOGGER.info("TaxDeclareHelper getTemplateType cache:{},orgId:{}",cache,orgId);
        if (!cache.isEmpty()) {
            return cache;
        }

        // The taxpayer map becomes the result, so it carries all of getTaxPayerType's keys plus
        // zerodeclare, templatetype and deadLine added below.
        cache = getTaxPayerType(orgId, skssqq, skssqz);
        LOGGER.info("TaxDeclareHelper getTemplateType2 cache2:{},orgId:{}",cache,orgId);
        String taxpayertype = (String)cache.get("taxpayertype");
        // Draft templates prefix the taxpayer type and add a suffix for "sjjt"; e.g.
        // "zzsybnsr_yz_zjg" with purpose "sjjt" gives "draft_zzsybnsr_yz_zjg_sjjt". For a type
        // other than "draft" or "declare", templatetype stays the empty string.
        if (null != taxpayertype && "draft".equals(type)){
            //底稿
            templateType = "draft_"+taxpayertype;
            if ("sjjt".equals(draftPurpose)){
                templateType = templateType + "_sjjt";
            }
        }
        boolean zerodeclare = false;
        // For reports the template is the bare taxpayer type; zerodeclare comes from the saved
        // tcvat_nsrxx record for that type, then from a "zzsybnsr" record for the same period, and
        // only when neither exists from the org's system parameter.
        if ("declare".equals(type)){
            templateType = taxpayertype;
            //报表模版
            DynamicObject declareMain = getDeclareMain(orgId, startDate, endDate, templateType);
            LOGGER.info("TaxDeclareHelper getTemplateType4 declareMain:{},orgId:{}",SerializationUtils.toJsonString(declareMain),orgId);
            if (null == declareMain){
                //获取一般纳税人的零申报状态
                declareMain = getDeclareMain(orgId, startDate, endDate, "zzsybnsr");
                LOGGER.info("TaxDeclareHelper getTemplateType5 declareMain:{},orgId:{}",SerializationUtils.toJsonString(declareMain),orgId);
            }
            if (null != declareMain) {
                zerodeclare = declareMain.getBoolean("zerodeclare");
            }else{
                //系统参数是否零申报
                zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat","zerodeclare",Long.parseLong(orgId));
                LOGGER.info("TaxDeclareHelper getTemplateType5 zerodeclare:{},orgId:{}",zerodeclare,orgId);
            }
            //不是小规模返回一般纳税人
            if (zerodeclare && !"zzsxgmnsr".equals(templateType)){
                templateType = "zzsybnsr";
            }
        }

        // Repeats the change-record lookup that checkBeforeGetTemplateType made with the same org
        // and start date; reaching this line means that lookup found a record.
        DynamicObject object = OrgChangeRecordUtil.loadChangeRecord(orgId, skssqq);
        LOGGER.info("TaxDeclareHelper getTemplateType3 object:{},orgId:{}",SerializationUtils.toJsonString(object),orgId);

        cache.put("zerodeclare",zerodeclare);
        cache.put("templatetype",templateType);
        // Overwrites the deadLine set by getTaxPayerType with this record's "deadLine" field.
        cache.put("deadLine",object.getString("deadLine"));
        return cache;
    }
    /**
     * 获取模版前查询校验信息
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static Map<String, Object> checkBeforeGetTemplateType(String orgId, Date skssqq, Date skssqz) {
        // An empty map means every check passed; otherwise the first failing check returns a map
        // holding just a localized orgmsg. Checks run in order: org id present, change record
        // found, its enable flag equal to "1", taxc main record found.
        Map<String,Object> cache = new HashMap<String,Object>();

        if (null == orgId) {
            cache.put("orgmsg", ResManager.loadKDString("请先选择税务组织。", "TaxDeclareHelper_8", "taxc-tcvat", new Object[0]));
            return cache;
        }

        DynamicObject object = OrgChangeRecordUtil.loadChangeRecord(orgId, skssqq);
        if (object == null) {
            cache.put("orgmsg", ResManager.loadKDString("请先在“基础设置-纳税主体信息”中配置税种信息。", "TaxDeclareHelper_9", "taxc-tcvat", new Object[0]));
            return cache;
        }

        if (!"1".equals(object.get("enable"))) {
            cache.put("orgmsg", ResManager.loadKDString("请先前往“基础设置-纳税主体信息”中启用增值税卡片。", "TaxDeclareHelper_10", "taxc-tcvat", new Object[0]));
            return cache;
        }


        // A TaxResult with null data counts as failure, and its own message is passed on as the
        // orgmsg.
        TaxResult<DynamicObject> dynamicObjectTaxResult = PeriodService.queryTaxcMainByOrgId(orgId);
        if (Objects.isNull(dynamicObjectTaxResult.getData())) {
            cache.put("orgmsg", dynamicObjectTaxResult.getMessage());
            return cache;
        }
        return cache;
    }

    /**
     * 初始化所属期
     * @param getModel
     * @param getPageCache
     * @param orgId
     */
    public static void initPeriod(IDataModel getModel, IPageCache getPageCache, String orgId, Map<String, Object> customParams, boolean orgChange) {
        Date startDate;
        Date endDate;

        // Only an exact Boolean.TRUE under readonly uses the caller's skssqq and skssqz strings;
        // otherwise the period is the previous tax period relative to today for the given
        // draftpurpose (default "nssb"), with its end moved to the last day of its month.
        if (Boolean.TRUE.equals(customParams.get("readonly"))) {
            startDate = DateUtils.stringToDate((String) customParams.get("skssqq"));
            endDate = DateUtils.stringToDate((String) customParams.get("skssqz"));
        } else {
            Map<String, Date> map = PeriodService.getPreTaxPeriod((String) customParams.getOrDefault("draftpurpose", "nssb"), orgId, new Date());
            startDate = map.get("startDate");
            endDate = DateUtils.getLastDateOfMonth2(map.get("endDate"));
        }
        // The dates are written inside the model's beginInit/endInit block and the model cache is
        // refreshed; the same dates are also kept in the page cache as formatted strings for later
        // reads by key.
        getModel.beginInit();
        getModel.setValue("skssqq", startDate);
        getModel.setValue("skssqz", endDate);
        getModel.endInit();
        getModel.updateCache();
        getPageCache.put("skssqq", DateUtils.format(startDate));
        getPageCache.put("skssqz", DateUtils.format(endDate));
    }

    /**
     * 根据税款所属期校验是否可以生成底稿
     *
     * @param draftDto
     * @return
     */
    public static boolean validByTaxLimit(DraftDto draftDto) {
        Date startDate = draftDto.getStartDate();
        Date endDate = draftDto.getEndDate();
        // Missing dates or a start after the end are rejected outright; otherwise the shape of the
        // range must fit the org's deadline code.
        if (startDate != null && endDate != null && !startDate.after(endDate)) {
            // The deadline comes from the provision plan cycle for "sjjt" and from the change
            // record otherwise; null means neither source has one, and the draft is refused.
            String taxLimit = getDeadLine(draftDto.getDraftPurpose(),String.valueOf(draftDto.getOrgId()), startDate, endDate);
            if (taxLimit == null) {
                return false;
            }

            // Under "aysb" the range must stay within one month, so a range starting in one month
            // and ending in the next fails. Under "ajsb" PeriodService must accept the dates as
            // seasonal and place both in the same season; any other deadline code passes.
            if ("aysb".equals(taxLimit) && !DateUtils.formatMonth(startDate).equals(DateUtils.formatMonth(endDate))) {
                return false;
            }
            if ("ajsb".equals(taxLimit) && !(PeriodService.isValidSeasonalDates(startDate, endDate) && PeriodService.isSameSeason(startDate, endDate))) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * 查询我的申报参数
     * @param orgid
     * @param startDate
     * @param endDate
     * @param type
     * @return
     */
    public static  DynamicObject getDeclareMain(String orgid , String startDate , String endDate , Object type){
        // Matches org, start, end and type exactly; orgid must parse as a long. queryOne returns
        // one row with id, billstatus, billno and zerodeclare, or null when none matches.
        QFilter q1 = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter q2 = new QFilter("skssqq","=",DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter("skssqz","=",DateUtils.stringToDate(endDate));
        QFilter q4 = new QFilter("type","=",type);
        DynamicObject object = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,billstatus,billno,zerodeclare", new QFilter[]{q1, q2, q3, q4});
        return object;
    }
    /**
     * 生成底稿前置校验
     */
    public static String verify(String orgId) {
        // For both OrgCheckService calls a code of "true" (case-insensitive) is handled as failure
        // and its failInfo returned. Checks run in order: org enabled, taxpayer authorization for
        // the tcvat_draft_page form, a VAT taxc main record with at least one category entry, then
        // that entry's enable flag; null means all passed.
        Map<String, String> orgEnable = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "orgEnable", new Object[]{Long.valueOf(orgId), true});
        if (StringUtils.equalsIgnoreCase(orgEnable.get("code"), "true")) {
            return orgEnable.get("failInfo");
        }

        Map<String, String> isTaxPayerAuth = (Map<String, String>) DispatchServiceHelper.invokeBizService("taxc", "tctb", "OrgCheckService", "isTaxPayerAuth", new Object[]{orgId, "tcvat_draft_page", true});
        if (StringUtils.equalsIgnoreCase(isTaxPayerAuth.get("code"), "true")) {
            return isTaxPayerAuth.get("failInfo");
        }

        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
        if (!result.isSuccess()) {
            return result.getMessage();
        }
        if (EmptyCheckUtils.isEmpty(result.getData()) || EmptyCheckUtils.isEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
            return ResManager.loadKDString("请完善税务信息。", "TaxDeclareHelper_12", "taxc-tcvat", new Object[0]);
        }
        DynamicObjectCollection list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
        // Only the first category entry is checked; an enable value of "0" stops with a message
        // naming the record's taxorg.taxpayer.
        DynamicObject dy = list.get(0);
        if (Objects.equals("0", dy.getString("enable"))) {
            return String.format(ResManager.loadKDString("当前组织税种卡片尚未启用，请前往“税务云>基础设置>税务组织管理>纳税主体信息”中启用增值税。", "TaxDeclareHelper_13", "taxc-tcvat", new Object[0]),result.getData().get(0).getString("taxorg.taxpayer"));
        }
        return null;
    }

    /**
     * Pre-check for building a draft. License, org and, for "sjjt", season-start checks come
     * first; then the period is derived from declareDate, and zero declaration, plan messages and
     * template pre-checks can each stop the run. Every failure returns a one-element immutable
     * list whose response has success FALSE and a message; success returns a mutable list with one
     * response whose data holds skssqq, skssqz, org, templatetype and taxpayertype.
     */
    public static List<EngineResponse> doDraftVerify(Long org, Date declareDate, Date skssqq, Date skssqz, Boolean isCheckOrg, Boolean isCheckLicense, String draftPurpose){
        List<EngineResponse> engineResponses = new ArrayList<EngineResponse>();
        Map<String,Object> data = new HashMap<>(16);
        // The response wraps this same data map instance, so the puts at the end fill the returned
        // payload; failures leave it empty.
        EngineResponse engineResponse = new EngineResponse(Boolean.FALSE,data,null,null);
        //许可校验
        if (isCheckLicense) {
            LicenseCheckResult result = LicenseCheckServiceHelper.checkTxftPerformGroup("tcdrs");
            if (!result.getHasLicense()) {
                engineResponse.setMessage(result.getMsg());
                return Collections.singletonList(engineResponse);
            }
        }
        String orgId = org.toString() ;
        //组织校验
        if (isCheckOrg) {
            String verifyMsg = verify(orgId);
            if (null != verifyMsg) {
                engineResponse.setMessage(verifyMsg);
                return Collections.singletonList(engineResponse);
            }
        }
        // For "sjjt", when the org's provision plan cycle is "season", declareDate must fall in
        // the first month of a season.
        if("sjjt".equals(draftPurpose)){
            boolean checkFirstMonthSeason = TaxDeclareHelper.checkFirstMonthSeason("sjjt", String.valueOf(org), declareDate);
            if(!checkFirstMonthSeason){
                engineResponse.setMessage(ResManager.loadKDString("计提失败，计提截止期与计提方案的计提周期不匹配，请检查计提方案。","TaxDeclareHelper_14","taxc-tcvat",new Object[0]));
                return Collections.singletonList(engineResponse);
            }
        }
        // The period comes from the accrual pre-tax period for this purpose and declareDate, and
        // its end is pushed to the last day of its month before the type lookup.
        Map<String, Date> initDateMap = PeriodService.getAccrualPreTaxPeriod(draftPurpose, orgId, declareDate);
        Date startDate = initDateMap.get("startDate");
        Date endDate = DateUtils.getLastDateOfMonth2(initDateMap.get("endDate"));
        Map<String,Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(orgId, startDate, endDate);
        String taxpayertype = (String)taxPayerTypeMap.get("taxpayertype");
        LOGGER.info("draftTaxPayerTypeMap" + SerializationUtils.toJsonString(taxPayerTypeMap));
        // Accrual drafts need a provision plan cycle for this period; blank means no usable plan,
        // and "year" is refused.
        if ("sjjt".equals(draftPurpose)) {
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), startDate, endDate);
            if (StringUtils.isBlank(cycle)) {
                engineResponse.setMessage(ResManager.loadKDString("当前组织无可用计提方案。", "TaxDeclareHelper_15", "taxc-tcvat", new Object[0]));
                return Collections.singletonList(engineResponse);
            } else if ("year".equals(cycle)) {
                engineResponse.setMessage(ResManager.loadKDString("增值税计提底稿暂不支持按年计提。", "TaxDeclareHelper_17", "taxc-tcvat", new Object[0]));
                return Collections.singletonList(engineResponse);
            }
        }
        // An org flagged for zero declaration in the tcvat system parameter gets no draft of
        // either purpose; only the wording of the message differs.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat","zerodeclare",org);
        if (zerodeclare){
            String orgname = OrgUtils.getOrgNameById(orgId);
            if ("sjjt".equals(draftPurpose)) {
                engineResponse.setMessage(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制计提底稿。", "TaxDeclareHelper_27", "taxc-tcvat", new Object[0]), orgname));
            } else {
                engineResponse.setMessage(String.format(ResManager.loadKDString("“%s”为核定零申报组织，不支持编制申报底稿。", "TaxDeclareHelper_18", "taxc-tcvat", new Object[0]), orgname));
            }
            return Collections.singletonList(engineResponse);
        }
        // These three types carry a message only on the plan branches for declaration "3" rows, so
        // such orgs stop here with that message; plain "zzsybnsr" outside a plan has no message
        // and continues.
        if (("zzsybnsr".equals(taxpayertype) || "zzsybnsr_yz_fzjg".equals(taxpayertype) || "zzsybnsr_hz_fzjg".equals(taxpayertype) ) && null != taxPayerTypeMap.get("taxpayertypemsg")){
            engineResponse.setMessage((String)taxPayerTypeMap.get("taxpayertypemsg"));
            return Collections.singletonList(engineResponse);
        }

        // The template lookup repeats the org pre-checks; an orgmsg stops the draft, otherwise its
        // templatetype goes into the payload.
        Map<String,Object> cache = TaxDeclareHelper.getTemplateType("draft",orgId,DateUtils.format(startDate), DateUtils.format(endDate),draftPurpose);
        LOGGER.info("draftCache" + SerializationUtils.toJsonString(cache));

        if (null != cache.get("orgmsg")){
            engineResponse.setMessage((String)cache.get("orgmsg"));
            return Collections.singletonList(engineResponse);
        }

        data.put("skssqq", startDate);
        data.put("skssqz", endDate);
        data.put("org",org);
        data.put("templatetype",cache.get("templatetype"));
        data.put("taxpayertype",taxpayertype);

        engineResponse.setData(data);
        engineResponse.setSuccess(Boolean.TRUE);
        engineResponses.add(engineResponse);
        return engineResponses;
    }

    /**
     * 生成申报报表前置校验
     */
    public static List<EngineResponse> doDeclareVerify(Long org, Date declareDate, Date skssqq, Date skssqz, Boolean isCheckOrg, Boolean zerodeclare) {

        // Pre-check for building declaration reports; on success it may return several responses,
        // one per org that needs a report.
        Map<String,Object> data = new HashMap<>(16);
        EngineResponse engineResponse = new EngineResponse(Boolean.FALSE,data,null,null);
        List<EngineResponse> engineResponses = new ArrayList<EngineResponse>();
        // License (skipped when zero-declaring) and org checks run before any period work.
        EngineResponse verifyRes = TaxDeclareHelper.verifyZeroDeclareLicenseOrg(zerodeclare, isCheckOrg, org.toString());
        if (!verifyRes.getSuccess()) {
            engineResponse.setMessage(verifyRes.getMessage());
            return Collections.singletonList(engineResponse);
        }

        Date startDate;
        Date endDate;
        // A declareDate takes precedence and yields the previous tax period from PeriodService;
        // without it both explicit dates are required.
        if (null != declareDate) {
            Map<String, Date> initDateMap =  PeriodService.preTaxPeriod(org.toString(), declareDate);
            startDate = initDateMap.get("startDate");
            endDate = initDateMap.get("endDate");
        } else {
            startDate = skssqq;
            endDate = skssqz;
            if (null == startDate || null == endDate) {
                engineResponse.setMessage(ResManager.loadKDString("申报属期不能为空。", "TaxDeclareHelper_19", "taxc-tcvat", new Object[0]));
                return Collections.singletonList(engineResponse);
            }
        }

        data.put("skssqq", startDate);
        data.put("skssqz", endDate);
        data.put("org",org);

        Map<String,Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(org.toString(), startDate, endDate);
        String taxpayertype = (String)taxPayerTypeMap.get("taxpayertype");
        LOGGER.info("DeclareTaxPayerTypeMap" + SerializationUtils.toJsonString(taxPayerTypeMap));

        // Rejects branch types that may not produce a report, unless zero-declaring; see
        // verifyDeclareTaxpayerType.
        EngineResponse verifyResult = verifyDeclareTaxpayerType(taxPayerTypeMap, zerodeclare, org.toString(), startDate, endDate);
        if (!verifyResult.getSuccess()) {
            engineResponse.setMessage(verifyResult.getMessage());
            return Collections.singletonList(engineResponse);
        }

        // Zero declaration for any type except "zzsxgmnsr" returns a single response marked
        // DRAFTSTATUS_WXBZ whose template is forced to "zzsybnsr".
        if (zerodeclare && !taxpayertype.equals("zzsxgmnsr")){
            data.put("draftstatus", TaxableListDto.DRAFTSTATUS_WXBZ);
            engineResponse = dealTemplateType(org.toString(), engineResponse, startDate, endDate, data, true);
            return Collections.singletonList(engineResponse);
        }

        //是否要出预征汇总总机构申报表
        if ("zzsybnsr_yz_zjg".equals(taxpayertype)) {
            // For a prelevy head office the plan's group detail is read and one response is built
            // per row with issuesbb set: levelname "2" rows are added first, in row order, marked
            // DRAFTSTATUS_WXBZ, and levelname "1" rows are appended afterwards. The original
            // response only serves as a template for copies, so if no row qualifies the list is
            // empty.
            DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs", org.toString(), DateUtils.format(startDate));
            List<String> zjgOrgid = new ArrayList<>(10);
            for (DynamicObject planObj : collection) {
                if ("1".equals(planObj.getString("levelname")) && planObj.getBoolean("issuesbb")) {
                    zjgOrgid.add(planObj.getString("orgid"));
                }else if ("2".equals(planObj.getString("levelname")) && planObj.getBoolean("issuesbb")) {
                    EngineResponse addResponse = addResponse(engineResponse, startDate, endDate, planObj.getString("orgid"));
                    ((Map<String, Object>) addResponse.getData()).put("draftstatus", TaxableListDto.DRAFTSTATUS_WXBZ);
                    engineResponses.add(addResponse);
                }
            }
            for (String orgid : zjgOrgid) {
                engineResponses.add(addResponse(engineResponse, startDate, endDate, orgid));
            }
        }else{
            // Every other type produces a single response for the requested org.
            engineResponse = dealTemplateType(org.toString(), engineResponse, startDate, endDate, data, false);
            engineResponses.add(engineResponse);
        }

        return engineResponses;
    }

    /**
     * BeanUtils copies the data reference along with the other properties, so the map is replaced
     * by a fresh HashMap copy before org and templatetype are written; without it every copy would
     * share and overwrite one map. Entries already in the template, such as the period, carry
     * over.
     */
    private static EngineResponse addResponse(EngineResponse engineResponse , Date startDate, Date endDate, String orgid){
        EngineResponse dest = new EngineResponse();
        copyObject(engineResponse, dest);
        Map<String,Object> sData = new HashMap<String,Object>((Map<String, Object>)dest.getData());
        dest.setData(sData);
        sData.put("org",Long.valueOf(orgid));
        dest = dealTemplateType(orgid, dest, startDate, endDate, sData, false);
        return dest;
    }

    /**
     * Reflection failures from BeanUtils are rethrown unchecked with the label "copyObject".
     */
    private static void copyObject(EngineResponse engineResponse, EngineResponse dest) {
        try {
            BeanUtils.copyProperties(dest, engineResponse);
        } catch (Exception e) {
            throw new RuntimeException("copyObject", e);
        }
    }

    /**
     * Always looks up the "declare" template with purpose "nssb" for the given org. An orgmsg only
     * sets the message and leaves success as it was; otherwise templatetype is written into the
     * supplied data map, which callers pass as the response's own data, and success is set. The
     * zerodeclare flag forces "zzsybnsr" for any type but "zzsxgmnsr".
     */
    private static EngineResponse dealTemplateType(String orgid, EngineResponse engineResponse , Date startDate, Date endDate , Map<String , Object> data , boolean zerodeclare) {

        Map<String,Object> cache = TaxDeclareHelper.getTemplateType("declare",orgid,DateUtils.format(startDate), DateUtils.format(endDate), "nssb");
        LOGGER.info("DeclareCache" + SerializationUtils.toJsonString(cache));

        if (null != cache.get("orgmsg")){
            engineResponse.setMessage((String)cache.get("orgmsg"));
        }else {
            //模版类型
            String templateType = (String) cache.get("templatetype");
            if (zerodeclare && !"zzsxgmnsr".equals(cache.get("templatetype"))){
                templateType = "zzsybnsr";
            }
            data.put("templatetype",templateType);
            engineResponse.setSuccess(true);
        }
        return engineResponse;
    }

    /**
     * 获取递交期限
     *
     * @param draftpurpose 草稿用途
     * @param orgId 组织id
     * @param startDate 所属期起
     * @param endDate 所属期止
     * @return 递交期限
     */
    public static String getDeadLine(String draftpurpose,String orgId, Date startDate, Date endDate) {
        // "sjjt" reads the provision plan cycle for the range and converts it; other purposes read
        // deadLine from the change record covering the range, or return null when there is none.
        if("sjjt".equals(draftpurpose)){
            //计提用途
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), startDate, endDate);
            return convert2DeadLine(cycle);
        }else{
            DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, startDate, endDate);
            return dynamicObject != null ? dynamicObject.getString("deadLine") : null;
        }
    }

    /**
     * 计提周期转递交期限
     *
     * @param taxLimit taxLimit
     * @return tax limit
     */
    public static String convert2DeadLine(String taxLimit) {
        // Converts a provision cycle to a deadline code: "month" gives "aysb", "season" gives
        // "ajsb", and anything else, such as "year" or null, passes through unchanged.
        if("month".equals(taxLimit)){
            return "aysb";
        }else if("season".equals(taxLimit)){
            return "ajsb";
        }else{
            return taxLimit;
        }
    }


    /**
     * 查询政策确认单
     *
     * @param draftPurpose 草稿用途
     * @param entityName 实体名
     * @param templateType
     * @param orgId
     * @param startdate
     * @param enddate
     * @return DynamicObject
     */
    public static DynamicObject getPolicyConfirm(String draftPurpose,String entityName,String templateType, String orgId, String startdate, String enddate) {
        // The org id must parse as a long. Both dates are read with the "yyyy-MM" pattern, so the
        // window runs from the first day of the start month to the last day of the end month.
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter draftPurposeFilter = new QFilter("draftpurpose", "=", draftPurpose);
        Date lastMonthLastDay = DateUtils.getLastDateOfMonth(DateUtils.stringToDate(enddate,"yyyy-MM"));
        Date lastMonthFirstDay = DateUtils.stringToDate(startdate,"yyyy-MM");
        // Single-org templates match a reportperiod inside the window; summary head-office
        // templates need the record's startdate and enddate to lie inside it; any other template
        // yields null. loadSingle returns one matching record.
        switch (templateType) {
            case "draft_zzsybnsr":
            case "draft_zzsybnsr_sjjt":
            case "draft_zzsxgmnsr":
            case "draft_zzsxgmnsr_sjjt":
                //按月查询
                QFilter q2 = new QFilter("reportperiod", ">=", lastMonthFirstDay).and(new QFilter("reportperiod", "<=", lastMonthLastDay));
                return BusinessDataServiceHelper.loadSingle(entityName,
                        new QFilter[]{q1, q2, draftPurposeFilter});
            case "draft_zzsybnsr_ybhz":
            case "draft_zzsybnsr_ybhz_sjjt":
            case "draft_zzsybnsr_yz_zjg_sjjt":
            case "draft_zzsybnsr_yz_zjg":
            case "draft_zzsybnsr_hz_zjg":
            case "draft_zzsybnsr_hz_zjg_sjjt":
                //按日期范围
                QFilter dateFilter = new QFilter("startdate", ">=", lastMonthFirstDay).and(new QFilter("enddate", "<=", lastMonthLastDay));
                return BusinessDataServiceHelper.loadSingle(entityName,new QFilter[]{q1, dateFilter, draftPurposeFilter});
            default:
                break;
        }
        return null;
    }

    /**
     *  根据申报表id查询政策确认单
     * @param entityName
     * @param sbbid
     */
    public static DynamicObject getPolicyConfirm(String entityName, Long sbbid) {
        // Finds the confirmation linked to a declaration report by its sbbid alone.
        QFilter q1 = new QFilter("sbbid", "=", sbbid);
        return BusinessDataServiceHelper.loadSingle(entityName, new QFilter[]{q1});

    }

    /**
     *  标记底稿是否已修改，更新ismodified
     * @param draftnumber
     * @param isModified
     */
    public static void markDraftModified(String draftnumber,int isModified){
        // A blank draft number or an unknown draft is ignored; the entity comes from
        // getDraftQueryPage by the number's prefix, and only id and ismodified are loaded before
        // the update.
        if (StringUtils.isBlank(draftnumber))
            return;
        QFilter draftnumberFilter = new QFilter("billno", "=", draftnumber);
        DynamicObject draftMain = BusinessDataServiceHelper.loadSingle(getDraftQueryPage(draftnumber),
                "id,ismodified",
                new QFilter[]{draftnumberFilter});
        if (draftMain == null)
            return;
        draftMain.set("ismodified", isModified);
        SaveServiceHelper.update(draftMain);
    }


    /**
     * 生成底稿时校验期限:已提交、已审核状态校验
     *
     * @param orgId 组织id
     * @param startDate 开始时间
     * @param endDate 结束时间
     * @param templateType 模板类型
     * @param org 组织
     * @param draftPurpose 草稿用途
     * @return string
     */
    public static String checkBillStatus(String orgId, String startDate, String endDate, String templateType, DynamicObject org,String draftPurpose) {
        // Looks for a draft in tctb_draft_main with exactly this org, start, end, template and
        // purpose. Only a found draft whose billstatus is not "A" blocks; the status label is the
        // audit text for "C" and the submit text otherwise, and null is returned when nothing
        // blocks.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter skssqqzFilter = new QFilter("startdate", "=", DateUtils.stringToDate(startDate)).and(new QFilter("enddate", "=", DateUtils.stringToDate(endDate)));
        QFilter templatetype = new QFilter("templatetype", "=", templateType);
        QFilter draftPurposeFilter = new QFilter("draftpurpose","=",draftPurpose);
        DynamicObject draft = QueryServiceHelper.queryOne("tctb_draft_main", "id,billno,billstatus", new QFilter[]{orgFilter, skssqqzFilter, templatetype,draftPurposeFilter});
        if (null != draft && ! "A".equals(draft.getString("billstatus"))) {
            String orgName = null != org ? org.getString("name") : "";
            String statusName = ResManager.loadKDString("提交", "TaxDeclareHelper_23", "taxc-tcvat", new Object[0]);
            if ("C".equals(draft.getString("billstatus"))){
                statusName = ResManager.loadKDString("审核", "TaxDeclareHelper_24", "taxc-tcvat", new Object[0]);
            }
            // The period in the message is described by DateUtils from the two dates; the org name
            // falls back to empty when no org object is given.
            String taxlimitStr = DateUtils.getTaxLimitTips(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
            return String.format(ResManager.loadKDString("%1$s组织%2$s属期%3$s已%4$s，不支持修改。", "TaxDeclareHelper_25", "taxc-tcvat", new Object[0]), orgName, taxlimitStr, ResManager.loadKDString("底稿", "TaxDeclareHelper_26", "taxc-tcvat", new Object[0]),statusName);
        }
        return null;
    }

    /**
     * 获取登记类型id
     *
     * @param orgId 组织id
     * @return tax register type
     */
    public static String getTaxRegisterType(String orgId) {
        // Reads registertype.id from the org's tax main record; null when no record exists.
        DynamicObject dynamicObject = PeriodService.loadTaxMain(orgId);
        return dynamicObject != null ? dynamicObject.getString("registertype.id") : null;
    }
    /**
     * updateDraft
     * @param customParams
     */
    public static void updateDraftStatus( Map<String, Object> customParams){
        // All values come from customParams and go to StatusUtils with the fixed status value "1";
        // orgid must be present, since toString is called on it.
        String skssqq = (String)customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");
        String templatetype = (String)customParams.get("templatetype");
        String draftpurpose = (String)customParams.get("draftpurpose");
        String orgid = customParams.get("orgid").toString();
        StatusUtils.updateStatus(templatetype,orgid, skssqq,skssqz, "1",draftpurpose);
    }


    /**
     * 获取计提方案
     * @return
     */
    public static DynamicObject getProvistonPlan() {
        // Not filtered by org: returns the cycle of one enabled plan with taxtype 1L, or null when
        // none exists.
        QFilter filter = new QFilter("taxtype", "=", 1L).and(new QFilter("enable","=","1"));
        DynamicObject provistonPlan = QueryServiceHelper.queryOne("itp_proviston_plan", "cycle", new QFilter[]{filter});
        return provistonPlan;
    }

    /**
     * 区分申报底稿和计提底稿的查询页面
     * @param draftnumber 底稿号
     * @return
     */
    public static String getDraftQueryPage(String draftnumber) {
        // Numbers starting with "VATACCURE" use tcvat_sjjt_draft_query; all others use
        // tcvat_query_ybnsr.
        return draftnumber.startsWith("VATACCURE") ? "tcvat_sjjt_draft_query" : "tcvat_query_ybnsr";
    }

    /**
     * 区分申报底稿和计提底稿的查询字段
     * @param draftnumber 底稿号
     * @return
     */
    public static String getDraftQueryFileds(String draftnumber) {
        // The "VATACCURE" entity stores the period as skssqq and skssqz, so they are aliased to
        // startdate and enddate and callers read the same field names whichever entity is queried.
        return draftnumber.startsWith("VATACCURE")
                ? "id,billstatus,org,templatetype,skssqq as startdate,skssqz as enddate"
                : "id,billstatus,org,templatetype,startdate,enddate";
    }

    /**
     * 申报-纳税人类型校验 -如果不支持生成申报表 或定义错误信息 -或者是预征汇总分支机构则需要校验"出具申报表"配置
     * @param taxPayerTypeMap
     * @param zerodeclare 是否零申报
     * @param orgId
     * @param startDate
     * @param endDate
     * @return
     */
    public static EngineResponse verifyDeclareTaxpayerType(Map<String,Object> taxPayerTypeMap, boolean zerodeclare, String orgId, Date startDate, Date endDate) {
        // Starts from a failed response and returns at the first rule that applies: zero
        // declaration passes everything; "zzsybnsr" with a plan message fails with that message;
        // "zzsybnsr_hz_fzjg" fails; "zzsybnsr_yz_fzjg" passes only when its own plan row has
        // issuesbb set; any other type passes.
        EngineResponse engineResponse = new EngineResponse();
        engineResponse.setSuccess(false);
        String taxpayertype = (String)taxPayerTypeMap.get("taxpayertype");
        if (zerodeclare){
            engineResponse.setSuccess(true);
            return engineResponse;
        }
        if (taxpayertype.equals("zzsybnsr") && null != taxPayerTypeMap.get("taxpayertypemsg")) {
            engineResponse.setMessage((String)taxPayerTypeMap.get("taxpayertypemsg"));
            return engineResponse;
        }
        if ("zzsybnsr_hz_fzjg".equals(taxpayertype)) {//仅汇总-分支机构
            engineResponse.setMessage(ResManager.loadKDString("分支机构不生成申报表。", "TaxDeclareHelper_21", "taxc-tcvat", new Object[0]));
            return engineResponse;
        } else if ("zzsybnsr_yz_fzjg".equals(taxpayertype)) {//预征汇总-分支机构
            // The plan is reloaded for the same range and the org's own row is found by comparing
            // the id of each row's orgid reference; the lookup expects that row to exist.
            DynamicObject declarePlanObject = OrgUtils.getOrgDeclarePlan(Long.valueOf(orgId), startDate, endDate);
            DynamicObject currentOrgPlanData = declarePlanObject.getDynamicObjectCollection("orgrow").stream()
                    .filter(c -> c.getDynamicObject("orgid").getString("id").equals(orgId))
                    .findFirst().get();
            if (!currentOrgPlanData.getBoolean("issuesbb")) {
                engineResponse.setMessage(ResManager.loadKDString("汇总方案“出具申报表”未开启。", "TaxDeclareHelper_22", "taxc-tcvat", new Object[0]));
                return engineResponse;
            }
        }
        engineResponse.setSuccess(true);
        return engineResponse;
    }
    /**
     * 校验零申报、证书
     * @param zerodeclare 是否零申报
     * @param orgId
     * @return
     */
    public static EngineResponse verifyZeroDeclareLicenseOrg(boolean zerodeclare, boolean isCheckOrg, String orgId) {
        // When not zero-declaring, the tcvat license check runs first, and a result whose data is
        // TRUE is handled as failure with the result's message; a null result passes. The org
        // checks from verify follow when isCheckOrg is set.
        EngineResponse engineResponse = new EngineResponse();
        engineResponse.setSuccess(false);
        //是否是零申报
        if (!zerodeclare) {
            TaxResult<Boolean> result = TaxcLicenseCheckDataServiceHelper.check(Long.parseLong(String.valueOf(orgId)), "tcvat");
            //许可校验
            if (result != null && Boolean.TRUE.equals(result.getData())) {
                engineResponse.setMessage(result.getMessage());
                return engineResponse;
            }
        }
        //组织校验
        if (isCheckOrg) {
            String verifyMsg = verify(orgId);
            if (null != verifyMsg) {
                engineResponse.setMessage(verifyMsg);
                return engineResponse;
            }
        }
        engineResponse.setSuccess(true);
        return engineResponse;
    }

    /**
     * Only orgs whose first VAT category entry has deadline "ajsb" are restricted: the month of
     * accrualDate must then be in DateUtils.seasonEndMonth. Missing data or any other deadline
     * returns true.
     */
    public static boolean checkLastMonthSeason(String orgId, Date accrualDate) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(orgId)));
        if (EmptyCheckUtils.isNotEmpty(result.getData())) {
            DynamicObjectCollection categoryentryentity = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isNotEmpty(categoryentryentity) && Objects.equals(categoryentryentity.get(0).getString("deadline"), "ajsb")) {
                return DateUtils.seasonEndMonth.contains(String.valueOf(DateUtils.getMonthOfDate(accrualDate)));
            }
        }
        return true;
    }

    /**
     * 校验属期是否是季度的最后一个月
     * @param draftpurpose 草稿用途
     * @param orgId
     * @param accrualDate
     * @return true|false
     */
    public static boolean checkLastMonthSeason(String draftpurpose, String orgId, Date accrualDate) {
        // For "sjjt" the provision plan cycle at accrualDate decides, and only a "season" cycle
        // restricts to season-end months; other purposes use the org's own deadline through the
        // two-argument overload.
        if("sjjt".equals(draftpurpose)){
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), accrualDate, accrualDate);
            if("season".equals(cycle)){
                return DateUtils.seasonEndMonth.contains(String.valueOf(DateUtils.getMonthOfDate(accrualDate)));
            }
            return true;
        }else{
            return checkLastMonthSeason(orgId,accrualDate);
        }
    }

    /**
     * 校验属期是否是季度的第一个月
     * @param draftpurpose 草稿用途
     * @param orgId
     * @param accrualDate
     * @return
     */
    public static boolean checkFirstMonthSeason(String draftpurpose, String orgId, Date accrualDate) {
        // Only an "sjjt" draft with a "season" provision cycle is restricted, to months in
        // DateUtils.seasonStartMonth; every other case returns true.
        if("sjjt".equals(draftpurpose)){
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(orgId)), accrualDate, accrualDate);
            if("season".equals(cycle)){
                return DateUtils.seasonStartMonth.contains(String.valueOf(DateUtils.getMonthOfDate(accrualDate)));
            }
        }
        return true;
    }

    /**
     * 小规模模版获取
     * @param deadLine
     * @param draftpurpose
     * @return
     */
    public static String getXgmTemplateType(String deadLine, String draftpurpose){
        // "ajsb" selects the zzsaccount template and any other deadline, null included, the
        // zzsaccountmonth template; "sjjt" adds the "_sjjt" suffix, e.g. "ajsb" with "sjjt" gives
        // "zzsaccount_sjjt".
        String templateType;
        if ("ajsb".equals(deadLine)){
            if ("sjjt".equals(draftpurpose)){
                templateType = "zzsaccount_sjjt";
            }else {
                templateType = "zzsaccount";
            }
        }else {
            if ("sjjt".equals(draftpurpose)){
                templateType = "zzsaccountmonth_sjjt";
            }else {
                templateType = "zzsaccountmonth";
            }
        }
        return templateType;
    }

    /**
     * 获取组织递交期限
     * @param orgId
     * @return
     */
    public static String getOrgLimit(Long orgId){
        // Returns the deadline of the first category entry of the org's VAT main record, or null
        // when the query fails, has no data or the entry list is empty.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(orgId));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())){
            Optional<String> first = result.getData().get(0).getDynamicObjectCollection("categoryentryentity").stream()
                    .map(d -> d.getString("deadline")).findFirst();
            if (first.isPresent()){
                return first.get();
            }
        }
        return null;
    }

    /**
     * 获取前一期的期限类型
     * @param taxlimt
     * @return
     */
    public static String getPreTaxLimitType(String taxlimt){
        // Only "ajsb" maps to "season"; any other value, null included, maps to "month".
        return  "ajsb".equals(taxlimt) ? "season" : "month";
    }

    /**
     * 下载期初数据
     * @param orgId
     * @param startDate
     * @param endDate
     * @param draftEngineCalcTask
     * @return 下载结果，消息见 getMessage
     */
    public static TaxResult<Map> generateTaxFillBill(Long orgId, Date startDate, Date endDate, AbstractTask draftEngineCalcTask){
        // Null arguments fail; fill method "0" or an existing tax-fill record return the untouched
        // result. Otherwise a download is started under a key made of org, taxpayer type and
        // formatted dates, and the method blocks, polling AppCache every two seconds. A failed
        // start, a timeout and a status of "2" all return success TRUE with a message where one
        // exists; only another reported status returns FALSE.
        TaxResult taxResult = new TaxResult();
        if (ObjectUtils.anyNull(orgId,startDate,endDate)){
            taxResult.setSuccess(Boolean.FALSE);
            return taxResult;
        }

        String declareFillMethod = TaxDeclareHelper.getDeclareFillMethod(orgId);
        //0-填充空白
        if ("0".equals(declareFillMethod)){
            return taxResult;
        }
        //申报表底稿已存在优先使用底稿数据
        Boolean taxFillExist = new DeclareReportDao().checkTaxFillExist(orgId, startDate, endDate);
        // An existing tax-fill record for the org and period already holds the data, so no
        // download is started.
        if (taxFillExist){
            return taxResult;
        }

        Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(orgId.toString(), startDate, endDate);
        String declareType = (String)taxPayerTypeMap.get("taxpayertype");
        // The limit is derived from the range by DateUtils and passed to the download upper-cased.
        String taxLimit = DateUtils.getTaxLimit2(startDate, endDate);

        //key 唯一标识
        String customKey = orgId.toString()+"_"+declareType+"_"+DateUtils.format(startDate)+"_"+DateUtils.format(endDate);
        String eventTrigger = TsateEventHelper.getQcDownloadTriggerInfo("qcxz_preinit", "point(executestatus:2,3)",customKey);
        TaxResult<Map> mapTaxResult = QcxzServiceHelper.downloadQc(orgId, declareType, taxLimit.toUpperCase(), eventTrigger);
        // A download that cannot be started is still reported as success, carrying the service's
        // message, so the caller can continue without opening data.
        if (!mapTaxResult.isSuccess()){
            taxResult.setSuccess(Boolean.TRUE);
            taxResult.setMessage(mapTaxResult.getMessage());
            return taxResult;
        }

        //轮询状态 150s 超时
        int time = 0;
        while (true){
            // The status entry is written elsewhere in the shared "bdtaxr" cache; "2" counts as
            // success and any other non-null value as failure, and the message entry is removed
            // once read.
            String qcdownloadstatus = (String)AppCache.get("bdtaxr").get("qcdownloadstatus_"+customKey,String.class);
            if (null != qcdownloadstatus) {
                taxResult.setSuccess("2".equals(qcdownloadstatus) ? Boolean.TRUE : Boolean.FALSE);
                taxResult.setMessage((String)AppCache.get("bdtaxr").get("qcdownloadmsg_"+customKey,String.class));
                AppCache.get("bdtaxr").remove("qcdownloadmsg_"+customKey);
                return taxResult;
            }
            try {
                // time grows by 2000 before each progress report, so progress runs 11, 12 and so
                // on. The check is strictly greater than 150000, so the timeout fires on the 76th
                // pass at time 152000, right after progress 86 is reported, after 75 sleeps of two
                // seconds.
                time = time + 2000;
                // A non-null task must be a TcvatDeclareBeforeLoadTask, since it is cast to report
                // progress.
                if (null != draftEngineCalcTask) {
                    ((TcvatDeclareBeforeLoadTask) draftEngineCalcTask).customFeedbackProgress(10+time/2000, ResManager.loadKDString("正在下载期初数据...", "TaxDeclareHelper_20", "taxc-tcvat", new Object[0]), null);
                }
                if (time > 150000) {
                    taxResult.setSuccess(Boolean.TRUE);
                    taxResult.setMessage(ResManager.loadKDString("期初数据下载超时,请到 税企直连-报税任务监控 查看下载任务。","TaxDeclareHelper_11", "taxc-tcvat", new Object[0]));
                    return taxResult;
                }
                Thread.sleep(2000L);
            }catch(InterruptedException e){
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * 获取申报表填报方式参数
     * @param orgId 组织id
     * @return
     */
    public static String getDeclareFillMethod(Long orgId){
        //增值税申报表 申报表填报方式参数
        String fillMethod = (String) SystemParamUtil.getAppParameter("tcvat", "declarefillmethod", orgId);
        // The parameter value is cast to String; callers test it for "0" (skip the download) and
        // "1" (read saved values).
        return fillMethod;
    }


    /**
     * Returns the saved opening-data values only when the fill method is "1"; any other setting
     * gives an empty map.
     */
    public Map<String, String> querysjyt(Long orgid, Date startDate, Date endDate) {
        String declareFillMethod = getDeclareFillMethod(orgid);

        if (!"1".equals(declareFillMethod)){
            return new HashMap<String, String>(0);
        }
        //1-引用期初

        QFilter orgFilter = new QFilter("org", "=", orgid);
        // Dates are truncated before matching the stored period; only rows with a non-null cellkey
        // are read, each bringing its entry fields alongside.
        QFilter skssqqFilter = new QFilter("skssqq", "=", DateUtils.trunc(startDate));
        QFilter skssqzFilter = new QFilter("skssqz", "=", DateUtils.trunc(endDate));
        QFilter cellKeyFilter = new QFilter("cellkey", "is not null", null);

        DynamicObjectCollection tcvatDeclareSjyt = QueryServiceHelper.query("tcvat_declare_sjyt",
                "cellkey,value,entryentity.swsxdm as swsxdm,entryentity.seqno as seqno,entryentity.qcye as qcye,entryentity.bqydjse as bqydjse," +
                        "entryentity.bqfse as bqfse,entryentity.bqsjdjse as bqsjdjse,entryentity.qmye as qmye"
                ,
                new QFilter[]{cellKeyFilter, orgFilter, skssqqFilter, skssqzFilter});
        // With no saved rows the default zero map from buildDefaultValue is returned instead.
        if (null == tcvatDeclareSjyt || tcvatDeclareSjyt.size() == 0){
            Map<String, String> defaulttaxfillvalueMap = buildDefaultValue(orgid, startDate, endDate);
            LOGGER.info("defaulttaxfillvalueMap:{}",defaulttaxfillvalueMap.size());
            return defaulttaxfillvalueMap;
        }
        Map<String, String> collect = new HashMap<String, String>(128);
        for (DynamicObject dynamicObject : tcvatDeclareSjyt) {
            String cellkey = dynamicObject.getString("cellkey");
            // Rows with cellkey "tcvat_ybnsr_jsxm#2" are entry rows: each expands into seven keys
            // named by its seqno, e.g. seqno "3" yields "tcvat_ybnsr_jsxm#3#qcye", and rows
            // without a seqno are skipped. Every other row maps its cellkey to its value, the last
            // duplicate winning.
            if ("tcvat_ybnsr_jsxm#2".equals(cellkey)){
                if (null == dynamicObject.getString("seqno")){
                    continue;
                }
                collect.put("tcvat_ybnsr_jsxm#"+dynamicObject.getString("seqno")+"#swsxdm",dynamicObject.getString("swsxdm"));
                collect.put("tcvat_ybnsr_jsxm#"+dynamicObject.getString("seqno")+"#seqno",dynamicObject.getString("seqno"));
                collect.put("tcvat_ybnsr_jsxm#"+dynamicObject.getString("seqno")+"#qcye",dynamicObject.getString("qcye"));
                collect.put("tcvat_ybnsr_jsxm#"+dynamicObject.getString("seqno")+"#bqfse",dynamicObject.getString("bqfse"));
                collect.put("tcvat_ybnsr_jsxm#"+dynamicObject.getString("seqno")+"#bqydjse",dynamicObject.getString("bqydjse"));
                collect.put("tcvat_ybnsr_jsxm#"+dynamicObject.getString("seqno")+"#bqsjdjse",dynamicObject.getString("bqsjdjse"));
                collect.put("tcvat_ybnsr_jsxm#"+dynamicObject.getString("seqno")+"#qmye",dynamicObject.getString("qmye"));
                continue;
            }
            collect.put(cellkey,dynamicObject.getString("value"));
        }
        LOGGER.info("ttaxfillvalueMap:{}",collect.size());

        return collect;
    }

    /**
     * Chooses the preset TaxFillConstant map by taxpayer type and writes "0" under generated keys
     * into it: for "zzsxgmnsr", jsxm rows 2 to 5 and msxm rows 4 to 15 with six fields each, plus
     * mzzzsxmxse for msxm rows 2 and 3; for any other type, msxm rows 4 to 15 with five fields,
     * without msxsedyjxse.
     */
    public  Map<String, String> buildDefaultValue(Long orgId, Date startDate, Date endDate){
        Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(String.valueOf(orgId), startDate, endDate);
        String taxpayertype = (String)taxPayerTypeMap.get("taxpayertype");
        Map<String, String> collect;
        if("zzsxgmnsr".equals(taxpayertype)){
            collect = TaxFillConstant.ZZS_XGMNSR_MAP;
            for(int i = 2 ; i < 6 ; i++){
                collect.put("tcvat_ybnsr_jsxm#"+i+"#swsxdm","0");
                collect.put("tcvat_ybnsr_jsxm#"+i+"#qcye","0");
                collect.put("tcvat_ybnsr_jsxm#"+i+"#bqfse","0");
                collect.put("tcvat_ybnsr_jsxm#"+i+"#bqydjse","0");
                collect.put("tcvat_ybnsr_jsxm#"+i+"#bqsjdjse","0");
                collect.put("tcvat_ybnsr_jsxm#"+i+"#qmye","0");
            }
            for(int i = 4 ; i < 16 ; i++){
                collect.put("tcvat_ybnsr_msxm#"+i+"#swsxdm","0");
                collect.put("tcvat_ybnsr_msxm#"+i+"#mzzzsxmxse","0");
                collect.put("tcvat_ybnsr_msxm#"+i+"#bqsjkcje","0");
                collect.put("tcvat_ybnsr_msxm#"+i+"#kchmsxse","0");
                collect.put("tcvat_ybnsr_msxm#"+i+"#msxsedyjxse","0");
                collect.put("tcvat_ybnsr_msxm#"+i+"#mse","0");
            }

            collect.put("tcvat_ybnsr_msxm#2#mzzzsxmxse","0");
            collect.put("tcvat_ybnsr_msxm#3#mzzzsxmxse","0");
        }else{
            //一般纳税人
            collect = TaxFillConstant.ZZS_YBNSR_MAP;
            for(int i = 4 ; i < 16 ; i++){
                collect.put("tcvat_ybnsr_msxm#"+i+"#swsxdm","0");
                collect.put("tcvat_ybnsr_msxm#"+i+"#mzzzsxmxse","0");
                collect.put("tcvat_ybnsr_msxm#"+i+"#bqsjkcje","0");
                collect.put("tcvat_ybnsr_msxm#"+i+"#kchmsxse","0");
                collect.put("tcvat_ybnsr_msxm#"+i+"#mse","0");
            }
        }

        return collect;
    }

    /**
     * 构建报表 唯一标识前缀
     *
     * @param draftnumber  计提底稿号、底稿号
     * @param orgid        组织ID
     * @param taxperiod    税款期间
     * @param accoutorg    核算组织
     * @param bizdimensionid 业务维度ID
     * @param ruleid 报表ID
     * @return 唯一标识前缀
     */
    public static String buildUniqueKeyPrefix(String draftnumber, String orgid, String taxperiod, String accoutorg, String bizdimensionid, String ruleid){
        // Joins the six parts with "_" and ends with "&"; e.g. "D1", "100", "P1", "200", "300",
        // "400" gives "D1_100_P1_200_300_400&". A null part appears as "null".
        return draftnumber+"_"+orgid+"_"+taxperiod+"_"+accoutorg+"_"+bizdimensionid+"_"+ruleid+ "&";
    }

    /**
     * 生成构造构成-预缴增值税-本期预缴增值税(预缴账簿节点再次展开)
     *
     * */
    public static String prepayAccountFieldName(Map<String, Object> customParams){
        // Joins fieldName and rowindex with "#", rowindex defaulting to "0"; e.g. fieldName "f"
        // without rowindex gives "f#0".
        return customParams.get("fieldName")+"#"+customParams.getOrDefault("rowindex","0");
    }

    /**
     * Appends to the caller's list only when the rule service parses a filter from the condition
     * JSON for this entry; that filter is first rebuilt by GetGLBalanceCommonUtil for account
     * filtering.
     */
    public void parseAssgrpFilter(List<QFilter> filterList, String entryName, String conditionjson) {
        QFilter conditionFilters = ruleService.parseGlAssgrpCondition(conditionjson, entryName);
        if (conditionFilters != null) {
            conditionFilters = GetGLBalanceCommonUtil.reBuildAccountFilter(conditionFilters);
            filterList.add(conditionFilters);
        }
    }

    /**
     * 核实属期：小规模纳税人-变更一般纳税人
     * @param taxpayertype
     * @param orgId
     * @param startDate
     * @param allDraft
     */
    public void checkXgmnsrChangeToYbnsrDraftRepeat(String taxpayertype, String orgId, Date startDate, List<DraftDto> allDraft){
        // If the change record at the season start of startDate is "xgmnsr" and its taxenddate
        // lies strictly between the season's start and end, ybnsr draft templates drop drafts
        // spanning exactly that season, while xgmnsr draft templates keep only those. Other
        // templates, or a taxenddate outside the season, leave the list unchanged.
        Map<String, Date> season = DateUtils.getDateRange("season", startDate);
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgId, season.get("startdate"));
        //存在生效日期 && 生效日期 在当前属期
        if ("xgmnsr".equals(dynamicObject.getString("taxpayertype")) && null != dynamicObject.getDate("taxenddate") && (season.get("startdate")).before(dynamicObject.getDate("taxenddate")) && (season.get("enddate")).after(dynamicObject.getDate("taxenddate"))) {
            if ("draft_zzsybnsr".equals(taxpayertype) || "draft_zzsybnsr_sjjt".equals(taxpayertype)) {
                allDraft.removeIf(s -> s.getStartDate().compareTo(season.get("startdate")) == 0 && s.getEndDate().compareTo(season.get("enddate")) == 0);
            }
            if ("draft_zzsxgmnsr".equals(taxpayertype) || "draft_zzsxgmnsr_sjjt".equals(taxpayertype)) {
                allDraft.removeIf(s -> ! (s.getStartDate().compareTo(season.get("startdate")) == 0 && s.getEndDate().compareTo(season.get("enddate")) == 0));
            }

        }
    }

    /**
     * 核实属期：小规模纳税人-变更一般纳税人 -申报数据查询时判断
     * @param orgid
     * @param startDate
     * @param templateType
     * @param allDeclare
     */
    public void checkXgmnsrChangeToYbnsrDeclareRepeat(String orgid, Date startDate, String templateType, DynamicObjectCollection allDeclare){
        // Same rule for declaration rows, comparing their skssqq and skssqz with the season
        // bounds: "zzsybnsr" removes the exact-season rows and "zzsxgmnsr" keeps only them.
        Map<String, Date> season = DateUtils.getDateRange("season", startDate);
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgid, season.get("startdate"));
        //存在生效日期 && 生效日期 在当前属期
        if ("xgmnsr".equals(dynamicObject.getString("taxpayertype")) && null != dynamicObject.getDate("taxenddate") && (season.get("startdate")).before(dynamicObject.getDate("taxenddate")) && (season.get("enddate")).after(dynamicObject.getDate("taxenddate"))) {
            if ("zzsybnsr".equals(templateType)) {
                allDeclare.removeIf(s -> s.getDate("skssqq").compareTo( season.get("startdate")) == 0 && s.getDate("skssqz").compareTo(season.get("enddate")) == 0);
            }
            if ("zzsxgmnsr".equals(templateType)) {
                allDeclare.removeIf(s -> ! (s.getDate("skssqq").compareTo( season.get("startdate")) == 0 && s.getDate("skssqz").compareTo(season.get("enddate")) == 0));
            }

        }
    }

}
