/*
 * Supports VAT taxpayer working drafts: it looks up existing drafts, policy confirmation forms and
 * draft records by organisation and tax period, and chooses the calculation strategy and template
 * code for a taxpayer type. It also checks draft rows for zero-declaration warnings against a
 * tax-rate tolerance and validates the add-on deduction rule setup. It collects the
 * declaration-report cells that map to edited draft cells, sums detail amounts, and builds the
 * realtime job and declare-request objects that callers hand on to forms. The three DAO and helper
 * fields are created per instance; the cell map and regex are read-only after construction, so the
 * methods share no changing state.
 */
package kd.taxc.tcvat.business.service.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.formplugin.pluginService.taxdeclare.TaxDeclarePluginService;
import kd.taxc.tcvat.business.dao.declare.DeclareReportDao;
import kd.taxc.tcvat.business.dao.draft.DraftDao;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.enums.StrategyEnum;

/**
 * @description 增值税纳税人底稿--通用方法类
 */
public class TcvatDraftService {

    private static final Log logger = LogFactory.getLog(TcvatDraftService.class);

    private final DeclareReportDao declareReportDao =new DeclareReportDao();

    private final TaxDeclareHelper taxDeclareHelper=new TaxDeclareHelper();

    private final DraftDao draftDao=new DraftDao();

    /**
     * 底稿单元格与申报表单元格映射关系
     * <template_type>#<cellcode>#<columncode> ---> 申报单编码#单元编码#列
     */
    private static final Map<String, String> dgSbbCellMap = new HashMap<String, String>() {{
        // Keys are "<template_type>#<row>#<column>" of a draft cell and values are "<declare
        // entity>#<row>#<column>" of the report cell it feeds; updateDeclareReport replaces '#'
        // with '_' in the key to find the edited value, e.g. "tcvat_zlb_ybnsr#12#jzjtxm" is looked
        // up as "tcvat_zlb_ybnsr_12_jzjtxm".
        put("tcvat_zlb_ybnsr#11#ybxm", "tcvat_ybnsr_zb#1#mdtytse");
        put("tcvat_zlb_ybnsr#12#ybxm", "tcvat_ybnsr_zb#1#sqldse");
        put("tcvat_zlb_ybnsr#12#jzjtxm", "tcvat_ybnsr_zb#3#sqldse");
        put("tcvat_zlb_ybnsr#16#ybxm", "tcvat_ybnsr_jjdj#1#qcye");
        put("tcvat_zlb_ybnsr#16#jzjtxm", "tcvat_ybnsr_jjdj#2#qcye");
    }};

    /**
     * Matches the first run of digits, which getInvalidNone reads as a percentage rate, e.g. "13%"
     * gives "13".
     */
    Pattern compile = Pattern.compile("\\d+");

    /**
     * 检查组织下是否存在已经生成的底稿，存在返回提示信息，不存在则返回null
     * @param taxpayertype  纳税人类型
     * @param draftpurpose  底稿用途
     * @param orgId         组织
     * @param startDate     开始日期
     * @param endDate       结束日期
     * @return
     */
    public String checkAlreadyExistsDraft(String taxpayertype, String draftpurpose, String orgId, Date startDate, Date endDate){
    	List<DraftDto> allDraft;
        // Audit-adjustment ("sjjt") drafts are stored with skssqq/skssqz period fields and
        // tax-filing drafts with startdate/enddate, so each purpose needs its own query.
        if("sjjt".equals(draftpurpose)){
            allDraft = getAllSjjtDraftByCondition(orgId,startDate,endDate);
        }else {
            allDraft = getAllNssbDraftByCondition(orgId,startDate,endDate);
        }
        // Receives the same list before the empty check, so it sees the drafts found for this
        // period even when the list is empty.
        taxDeclareHelper.checkXgmnsrChangeToYbnsrDraftRepeat(taxpayertype, orgId, startDate, allDraft);
        // Only the first draft found is reported; null tells the caller that no draft blocks
        // generation.
        if (CollectionUtils.isNotEmpty(allDraft)) {
            DraftDto dto = allDraft.get(0);
            String orgName = OrgUtils.getOrgNameById(orgId);
            String draftType = TemplateTypeConstant.getMap().get(dto.getTemplateType());
            return String.format(ResManager.loadKDString("组织“%1$s”已存在属期为%2$s至%3$s的“%4$s”底稿，无需生成。", "TcvatDraftService_0", "taxc-tcvat", new Object[0]), orgName,DateUtils.format(dto.getStartDate()), DateUtils.format(dto.getEndDate()),draftType);
        }
        return null;
    }

    /**
     * 查询所有审计调整的底稿
     * @param orgId         组织
     * @param startDate     开始日期
     * @param endDate       结束日期
     */
    public List<DraftDto> getAllSjjtDraftByCondition(String orgId, Date startDate, Date endDate){
        DraftDto draftDto = new DraftDto();
        // orgId must be numeric; Long.valueOf throws NumberFormatException otherwise.
        draftDto.setOrgId(Long.valueOf(orgId));
        draftDto.setStartDate(startDate);
        draftDto.setEndDate(endDate);
        draftDto.setDraftPurpose("sjjt");
        DynamicObjectCollection collection = draftDao.querAllSjjtDraft(draftDto);
        List<DraftDto> draftDtos=new ArrayList<>(collection.size());
        for (DynamicObject object:collection) {
            DraftDto dto =new DraftDto();
            dto.setTemplateType(object.getString("templatetype"));
            dto.setStartDate(object.getDate("skssqq"));
            dto.setEndDate(object.getDate("skssqz"));
            draftDtos.add(dto);
        }
        return draftDtos;
    }

    /**
     * 当前组织与属期下，所有增值税底稿数据
     * @param orgId
     * @param startDate         增值税底稿生成月份开始日期
     * @param endDate           增值税底稿生成月份结束日期
     * @return
     */
    public List<DraftDto> getAllNssbDraftByCondition(String orgId, Date startDate, Date endDate){
        List<QFilter> filterList=new ArrayList<>();
        QFilter and = new QFilter("org", QCP.equals,Long.valueOf(orgId))
                .and(new QFilter("templatetype",QCP.in, Arrays.asList("draft_zzsybnsr_yz_zjg","draft_zzsybnsr_yz_fzjg","draft_zzsybnsr","draft_zzsxgmnsr","draft_zzsybnsr_ybhz","draft_zzsybnsr_hz_zjg")));
        filterList.add(and);
        //申报期限
        String deadLine = TaxDeclareHelper.getDeadLine("nssb", orgId, startDate, endDate);
        buildDateFilter(startDate, endDate, filterList, deadLine);
        //查询当前组织与属期下，所有增值税底稿数据
        DynamicObjectCollection collection = draftDao.querAllDraft(filterList);
        List<DraftDto> draftDtos=new ArrayList<>(collection.size());
        for (DynamicObject object:collection) {
            DraftDto draftDto=new DraftDto();
            draftDto.setTemplateType(object.getString("templatetype"));
            draftDto.setStartDate(object.getDate("startdate"));
            draftDto.setEndDate(object.getDate("enddate"));
            draftDtos.add(draftDto);
        }
        return draftDtos;
    }

    /**
     * Appends one period filter to filterList. For quarterly filing ("aysb") a draft matches if it
     * covers exactly the given month, or exactly the whole quarter from the season's first date to
     * its truncated last date, so a monthly request finds an existing quarterly draft. Any other
     * deadline value matches drafts lying entirely inside [startDate, endDate].
     */
    public  void buildDateFilter(Date startDate, Date endDate, List<QFilter> filterList, String deadLine) {
        //截止日期为按季申报，比较月的开始日期、结束日期，查询季度内任一月既可
        if("aysb".equals(deadLine)){
            // 季报的时候只需要关注季度开始月和季度结束月
            filterList.add((new QFilter("startdate", QCP.equals, startDate).and(new QFilter("enddate", QCP.equals, DateUtils.trunc(endDate)))).or(new QFilter("startdate", QCP.equals, DateUtils.getFirstDateOfSeason(startDate)).and(new QFilter("enddate", QCP.equals, DateUtils.trunc(DateUtils.getLastDateOfSeason(endDate))))));
        }else{
            //截止日期为按月申报时，直接比较开始、结束日期的范围
            filterList.add((new QFilter("startdate", QCP.large_equals, startDate)).and(new QFilter("enddate", QCP.less_equals, endDate)));
        }
    }

    /**
     * 查询政策确认单，调用该方法
     * @param draftPurpose
     * @param taxpayerType
     * @param templateType 底稿模板
     * @param orgId
     * @param startdate
     * @param enddate
     * @return
     */
    public static DynamicObject loadPolicyConfirm(String draftPurpose,String taxpayerType,String templateType,String orgId,String startdate,String enddate){
        // No metadata for this purpose and taxpayer type means there is no policy-confirm entity
        // to search, so null is returned.
        DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaData(draftPurpose,taxpayerType);
        if(metaDataDTO == null){
            return null;
        }
        //查询当前组织属期的政策确认单
        DynamicObject policyConfirm = TaxDeclareHelper.getPolicyConfirm(metaDataDTO.getDraftPurpose(), metaDataDTO.getPolicyConfirm().getAccountMetaDataName(), templateType, orgId, startdate, enddate);
        if(policyConfirm!=null){
            // The lookup yields a record that is used only for its id; loadSingle then loads the
            // full policy confirmation object of the metadata's entity.
            return BusinessDataServiceHelper.loadSingle(policyConfirm.getLong("id"), metaDataDTO.getPolicyConfirm().getAccountMetaDataName());
        }
        return null;
    }

    /**
     * 查询政策确认单，调用该方法
     * @param draftPurpose
     * @param taxpayerType
     * @param templateType 底稿模板
     * @param orgId
     * @param startdate
     * @param enddate
     * @return
     */
    public static DynamicObject queryPolicyConfirmId(String draftPurpose,String taxpayerType,String templateType,String orgId,String startdate,String enddate,String planid){
        DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaData(draftPurpose,taxpayerType);
        if(metaDataDTO == null){
            return null;
        }
        //查询当前组织属期的政策确认单
        DynamicObject policyConfirm = TaxDeclareHelper.getPolicyConfirm(metaDataDTO.getDraftPurpose(), metaDataDTO.getPolicyConfirm().getAccountMetaDataName(), templateType, orgId, startdate, enddate);
        //汇总类底稿既无政策确认单也无汇总方案时提示
        if(policyConfirm==null && planid==null && !"zzsybnsr".equals(taxpayerType) && !"zzsxgmnsr".equals(taxpayerType) && !"zzs".equals(taxpayerType)){
            String orgName = OrgUtils.getOrgNameById(orgId);
            throw new KDBizException(String.format(ResManager.loadKDString("“%1$s”在“%2$s”至“%3$s”期间所属的汇总方案状态发生变更，请重新生成底稿或者修改汇总方案。", "TcvatDraftService_1", "taxc-tcvat", new Object[0]), orgName,startdate,enddate));
        }
        return policyConfirm;
    }

    /**
     * 查询符合条件的底稿
     * @param draftPurpose
     * @param templateTypeList
     * @param orgid
     * @param startDate
     * @param endDate
     * @return
     */
    public static DynamicObject queryDraftData(String draftPurpose,List<String> templateTypeList ,Long orgid, Date startDate, Date endDate){
        String entryName ;
        // Matches the organisation and any of the given template codes; the period filter then
        // requires the draft's period to cover the whole requested range (start on or before
        // startDate, end on or after endDate).
        QFilter filterList = new QFilter("org", QCP.equals,orgid).and(new QFilter("templatetype",QCP.in, templateTypeList));
        if("sjjt".equals(draftPurpose)){
            entryName="tcvat_sjjt_draft_query";
            filterList.and(new QFilter("skssqq", QCP.less_equals, startDate)).and(new QFilter("skssqz", QCP.large_equals, endDate));
        }else {
            entryName="tcvat_query_ybnsr";
            filterList.and(new QFilter("startdate", QCP.less_equals, startDate)).and(new QFilter("enddate", QCP.large_equals, endDate));
        }
        //查询是否存在符合条件的底稿
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(entryName, "id", new QFilter[]{filterList});
        if(dynamicObject!=null){
            // queryOne fetches only the id; loadSingle is needed to return the complete draft
            // object.
            return BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), entryName);
        }
        return null;
    }

    /**
     * 查询策略
     */
    public static TcvatStrategy getStrategy(DraftDto draftDto) {
        logger.info("strategy draftDTO:{}",draftDto.toString());
        String taxPayerType = draftDto.getTaxPayerType();
        // 兼容增值税纳税人ybnsr_yz_zjg(3%)问题
        if ("zzsybnsr_yz_zjg".equals(taxPayerType) || "zzsybnsr_yz_fzjg".equals(taxPayerType)) {
            if ("3".equals(draftDto.getPrelevyrate())) {// 预征率3%
                return StrategyEnum.ZZSYBNSR_YZ_ZJG3.getStrategy();
            } else {
                return StrategyEnum.ZZSYBNSR_YZ_ZJG.getStrategy();
            }

        }
        // For every other taxpayer type the enum maps the type to its strategy.
        return StrategyEnum.getByTaxPayerType(taxPayerType).getStrategy();
    }

    // 兼容方法
    @Deprecated
    public static TcvatStrategy getStrategy(String taxPayerType, String prelevyrate) {
        // 兼容增值税纳税人ybnsr_yz_zjg(3%)问题
        if ("zzsybnsr_yz_zjg".equals(taxPayerType) || "zzsybnsr_yz_fzjg".equals(taxPayerType)) {
            if ("3".equals(prelevyrate)) {// 预征率3%
                return StrategyEnum.ZZSYBNSR_YZ_ZJG3.getStrategy();
            } else {
                return StrategyEnum.ZZSYBNSR_YZ_ZJG.getStrategy();
            }

        }
        return StrategyEnum.getByTaxPayerType(taxPayerType).getStrategy();
    }

    /**
     * 生成底稿模板编码
     * @param draftPurpose  生成底稿的目的(报税的底稿或者是审计调整的底稿)
     * @param taxPayerType  纳税人类型
     * @return
     */
    public static String getDraftTemplateType(String draftPurpose,String taxPayerType) {
        // The template code is "draft_" plus the taxpayer type, with "_sjjt" appended for audit
        // adjustment, e.g. ("sjjt", "zzsybnsr") gives "draft_zzsybnsr_sjjt" and ("nssb",
        // "zzsybnsr") gives "draft_zzsybnsr".
        if(taxPayerType==null){
            return null;
        }
        String templateType = "draft_" + taxPayerType;
        if("sjjt".equals(draftPurpose)){
            templateType=templateType+"_sjjt";
        }
        return templateType;
    }

    /**
     * 根据底稿类型查询对应的申报单
     * 收集底稿更新后的单元值对应的申报单单元格（暂未写回申报单）
     * @param draftDto
     * @param updateMap
     */
    public void updateDeclareReport(DraftDto draftDto,Map<String,String> updateMap) {
        // The draft template code maps to a declaration type; a blank type or an empty update map
        // ends the method before any query.
        TemplateEnum template = TemplateEnum.getEnumByDraftType(draftDto.getTemplateType());
        String declareType = template.getDeclareType();
        if(StringUtils.isBlank(declareType)||updateMap==null||updateMap.isEmpty()){
            return;
        }
        Map<String, String> sbbUpdMap = new HashMap<>();
        Map<String, Long> sbbCellIdMap = new HashMap<>();
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", QCP.equals, draftDto.getOrgId()));
        filterList.add(new QFilter("skssqq", QCP.large_equals, draftDto.getStartDate()));
        filterList.add(new QFilter("skssqz", QCP.less_equals, draftDto.getEndDate()));
        filterList.add(new QFilter("type", QCP.equals, declareType));
        // The report must match the organisation and type and have its period inside the draft's
        // period.
        DynamicObject sbb = this.declareReportDao.queryOneDeclareReport(filterList);
        if (sbb != null) {
            String sbbid = sbb.getString("id");
            QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, sbbid);
            for (Map.Entry<String, String> entry : dgSbbCellMap.entrySet()) {
                // Each mapped draft cell whose edited value is non-blank yields two entries in
                // sbbUpdMap: the value under the report cell key, and the report row id under
                // "<entity>#<row>#id".
                String vk = entry.getKey().replaceAll("#", "_");
                String v = updateMap.get(vk);
                if (StringUtils.isNotBlank(v)) {
                    String sbbCellKey = entry.getValue();
                    String[] split = sbbCellKey.split("#");
                    String sbbCellIdKey = split[0] + "#" + split[1] + "#id";
                    // Row ids are cached per entity and row, so mappings that share a report row,
                    // such as "tcvat_ybnsr_zb#1" for draft rows 11 and 12, query the database
                    // once.
                    Long sbbCellId = sbbCellIdMap.get(sbbCellIdKey);
                    if (sbbCellId != null) {
                        sbbUpdMap.put(sbbCellIdKey, String.valueOf(sbbCellId));
                    } else {
                        // The report row is found by report id and row number (ewblxh); if it is
                        // missing, no id entry is added but the cell value is still recorded
                        // below.
                        DynamicObject sbbCellIdDyo = QueryServiceHelper.queryOne(split[0], "id", new QFilter[]{sbbIdFilter, new QFilter("ewblxh", QCP.equals, split[1])});
                        if(sbbCellIdDyo != null) {
                            sbbCellIdMap.put(sbbCellIdKey, sbbCellIdDyo.getLong("id"));
                            sbbUpdMap.put(sbbCellIdKey, sbbCellIdDyo.getString("id"));
                        }
                    }
                    sbbUpdMap.put(sbbCellKey, v);
                }
            }
        }
    }

    /**
     * 无效零申报表单提示
     * @param entryentity0
     * @param taxPayerType
     * @param orgId
     * @param invalidOther
     * @param invalidNone
     * @param invalidSpecial
     */
    public void getInvalidNone(DynamicObjectCollection entryentity0,String taxPayerType, String orgId,List<Map<String,Object>> invalidOther, List<Map<String,Object>> invalidNone,List<Map<String,Object>> invalidSpecial) {
        // The whole check runs only when the organisation's zero-declaration parameter is on;
        // otherwise none of the three lists is touched.
        boolean checksrmxdgdjy = SystemParamUtil.getZeroDeclareParameter("tcvat", "checksrmxdgdjy",Long.parseLong(orgId));   //开关
        logger.info("getInvalidNone1 checksrmxdgdjy value is {}", checksrmxdgdjy);
        if (checksrmxdgdjy) {
            // The tolerance is an absolute offset added to and subtracted from the row's rate,
            // e.g. a tolerance of 0.01 on 13% gives bounds of 0.14 and 0.12.
            Object slrc = SystemParamUtil.getAppParameter("tcvat", "slrc", Long.parseLong(orgId));   //税率容差
            BigDecimal slrcrate = BigDecimalUtil.toBigDecimal(slrc);
            logger.info("getInvalidNone2 slrc value is {}", slrcrate.toPlainString());
            BigDecimal hundred = new BigDecimal("100");
            List<DynamicObject> entryentity;
            if ("zzsybnsr_ybhz".equals(taxPayerType) || "zzsybnsr_hz_zjg".equals(taxPayerType) || "zzsybnsr_yz_zjg".equals(taxPayerType)) { //一般纳税人汇总提示顺序为:单位名称&抵扣方式&税率
                // For summary and head-office types, rows with the same sub-organisation sort by
                // tax method, then tax rate. Rows from different sub-organisations sort by
                // levelname, falling back to the sub-organisation id when levelnames are equal, so
                // the row numbers in the messages follow this order.
                entryentity = entryentity0.stream().sorted((o1, o2) -> {
                    Long o1sub = o1.getLong("suborgid");
                    Long o2sub = o2.getLong("suborgid");
                    return o1sub.compareTo(o2sub) == 0 ? o1.getString("taxmethod").compareTo(o2.getString("taxmethod")) == 0 ? o1.getString("taxrate").compareTo(o2.getString("taxrate")) : o1.getString("taxmethod").compareTo(o2.getString("taxmethod")) : o2.getString("levelname").compareTo(o1.getString("levelname")) == 0 ? o1sub.compareTo(o2sub) : o1.getString("levelname").compareTo(o2.getString("levelname"));
                }).collect(Collectors.toList());
            } else {
                // Other types keep the collection order; the list copy gives indexed access for
                // the row numbers.
                entryentity = entryentity0.stream().collect(Collectors.toList());
            }
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject en = entryentity.get(i);
                // Amounts are taken as absolute values, so negative (red-letter) rows are checked
                // against the same bounds.
                BigDecimal specialinvoiceamount = en.getBigDecimal("specialinvoiceamount").abs();
                BigDecimal specialtaxamount = en.getBigDecimal("specialtaxamount").abs();
                BigDecimal otherinvoiceamount = en.getBigDecimal("otherinvoiceamount").abs();
                BigDecimal othertaxamount = en.getBigDecimal("othertaxamount").abs();
                // Small-scale taxpayers check their uninvoiced sales amount; all other types check
                // the accounting sales amount in this slot.
                BigDecimal noneinvoiceamount = en.getBigDecimal(("zzsxgmnsr".equals(taxPayerType) ? "noneinvoiceamount" : "accountingamount")).abs();
                BigDecimal nonetaxamount = en.getBigDecimal("nonetaxamount").abs();
                String taxrate = en.getString("taxrate");
                BigDecimal zrate=BigDecimal.ZERO;
                BigDecimal frate=BigDecimal.ZERO;
                boolean zerotaxrate=false;   //税率是否等于0
                // Rows with a blank tax rate are skipped entirely and never reported.
                if (StringUtils.isNotBlank(taxrate)) {
                    Matcher matcher = compile.matcher(taxrate);
                    if (matcher.find()) {
                        String rateStr=matcher.group();
                        // E.g. "13%" becomes 0.13; with no digits in the text both bounds stay
                        // zero, so any non-zero tax amount is flagged.
                        BigDecimal rate = new BigDecimal(rateStr).divide(hundred, 2, RoundingMode.HALF_UP);   //1%-9% 0.01-0.09
                        zrate = BigDecimalUtil.addObject(rate, slrcrate);
                        frate = BigDecimalUtil.subtractObject(rate, slrcrate);
                        if(rate.compareTo(BigDecimal.ZERO)==0){   //税率为0时只校验税额是否为0
                            zerotaxrate=true;
                        }
                    }
                    // Each tax amount must lie between sales times lower rate and sales times
                    // upper rate, rounded to cents. E.g. special sales 1000 at 0.13 ± 0.01 gives
                    // 120.00 to 140.00: tax 130 passes and 150 is flagged.
                    BigDecimal zspecialTaxOffset = specialinvoiceamount.multiply(zrate).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal zotherTaxOffset = otherinvoiceamount.multiply(zrate).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal znoneTaxOffset = noneinvoiceamount.multiply(zrate).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal fspecialTaxOffset = specialinvoiceamount.multiply(frate).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal fotherTaxOffset = otherinvoiceamount.multiply(frate).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal fnoneTaxOffset = noneinvoiceamount.multiply(frate).setScale(2, RoundingMode.HALF_UP);
                    // One map per row; it is added to each list whose check fails, so later puts
                    // for another invoice type also appear in lists it was already added to.
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("rowno", String.format(ResManager.loadKDString("第%s行", "TcvatDraftService_2", "taxc-tcvat", new Object[0]), i + 1));   //序号
                    map.put("description", en.get("description"));   //名称
                    map.put("taxmethod", en.get("taxmethod"));   //应税行为抵扣方式
                    map.put("taxrate", en.get("taxrate"));   //税率
                    map.put("jzjt", en.get("jzjt"));   //简易计税项目类型
                    if ("zzsybnsr".equals(taxPayerType)) {
                        map.put("taxperiod", en.get("taxperiod"));   //税款所属期
                        map.put("accountorg", en.get("accountorg"));   //核算组织
                        map.put("bizdimension", en.get("bizdimension"));   //核算维度
                        map.put("taxplan", en.get("taxplan"));   //税款所属方案
                    } else if ("zzsybnsr_ybhz".equals(taxPayerType) || "zzsybnsr_hz_zjg".equals(taxPayerType) || "zzsybnsr_yz_zjg".equals(taxPayerType)) {
                        // The declaring entity is read from the tax-organisation record of the
                        // row's sub-organisation; the first returned row supplies the taxpayer.
                        QFilter qFilter = new QFilter("org", QCP.equals, en.get("suborg"));
                        DynamicObjectCollection taxpayers = QueryServiceHelper.query("bastax_taxorg", "taxpayer", new QFilter[]{qFilter});
                        map.put("suborg", taxpayers.get(0).getString("taxpayer"));  //申报主体
                        map.put("declaretype", "2".equals(en.get("declaretype")) ? ResManager.loadKDString("汇总", "TcvatDraftService_3", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("被汇总", "TcvatDraftService_4", "taxc-tcvat", new Object[0]));  //申报类型
                        map.put("org", getOrgName(en.getString("serialno")));  //组织名称
                        map.put("taxperiod", DateUtils.format(en.getDate("startdate")));   //税款所属期
                    } else if ("zzsxgmnsr".equals(taxPayerType)) {
                        map.put("taxperiod", en.get("taxperiod"));   //税款所属期
                    }
                    // Outside the band means above the upper bound or below the lower one; at a
                    // zero rate the band is ignored and only a non-zero tax amount is flagged.
                    boolean flag1=specialtaxamount.compareTo(zspecialTaxOffset) > 0||specialtaxamount.compareTo(fspecialTaxOffset)<0;
                    if(zerotaxrate?(specialtaxamount.compareTo(BigDecimal.ZERO)!=0):flag1) {   //专票提示
                        map.put("specialinvoiceamount", en.get("specialinvoiceamount"));   //专票不含税销售额
                        map.put("specialtaxamount", en.get("specialtaxamount"));   //专票应纳税额
                        invalidSpecial.add(map);
                    }
                    boolean flag2=othertaxamount.compareTo(zotherTaxOffset) > 0||othertaxamount.compareTo(fotherTaxOffset)<0;
                    if(zerotaxrate?(othertaxamount.compareTo(BigDecimal.ZERO)!=0):flag2) {   //其他发票提示
                        map.put("otherinvoiceamount", en.get("otherinvoiceamount"));   //其他发票不含税销售额
                        map.put("othertaxamount", en.get("othertaxamount"));   //其他发票应纳税额
                        invalidOther.add(map);
                    }
                    boolean flag3=nonetaxamount.compareTo(znoneTaxOffset) > 0||nonetaxamount.compareTo(fnoneTaxOffset) < 0;
                    if(zerotaxrate?(nonetaxamount.compareTo(BigDecimal.ZERO)!=0):flag3) {   //未开票提示
                        map.put("noneinvoiceamount", en.getBigDecimal("zzsxgmnsr".equals(taxPayerType) ? "noneinvoiceamount" : "accountingamount"));   //不含税销售额（或核算销售额）
                        map.put("nonetaxamount", en.get("nonetaxamount"));   //应纳税额
                        invalidNone.add(map);
                    }
                }
            }

        }

    }

    /**
     * Looks up the sub-organisation name by tax serial number in the accounting-detail entity,
     * then in the invoice-detail entity; when both have rows the invoice-detail name wins, and an
     * empty string is returned when neither does.
     */
    private String getOrgName(String serialno) {
        String result = "";
        DynamicObjectCollection query1 = QueryServiceHelper.query(DraftConstant.YBHZ_HZ_ACCOUNTING_DETAIL, "suborg.name as suborgname", new QFilter[]{new QFilter("taxaccountserialno", QCP.equals, serialno)});
        if (query1 != null && query1.size() > 0) {
            result = query1.get(0).getString("suborgname");
        }
        DynamicObjectCollection query2 = QueryServiceHelper.query(DraftConstant.YBHZ_HZ_INVOICE_DETAIL, "suborg.name as suborgname", new QFilter[]{new QFilter("taxaccountserialno", QCP.equals, serialno)});
        if (query2 != null && query2.size() > 0) {
            result = query2.get(0).getString("suborgname");
        }
        return result;
    }

    /**
     *  创建 job form info
     * @param appId
     * @param jobName       任务名称
     * @param jobId         任务id
     * @param taskClassName 类名路径
     * @param clickClassName  执行的方法类
     * @param customParam  自定义参数
     * @param closeCallBack 回调类
     * @return kd.bos.schedule.form.JobFormInfo
     */
    public JobFormInfo createJobFormInfo(String appId, String jobName, String jobId,String taskClassName, String clickClassName, Map<String,Object> customParam, CloseCallBack closeCallBack) {
        // The caption repeats the job name, and the close callback is set only when one is given;
        // the form may be sent to the background and names the class that handles clicks.
        JobInfo jobInfo = createJobInfo(appId, jobName,jobId, taskClassName, customParam);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(jobInfo.getName());
        if(null != closeCallBack) {
            jobFormInfo.setCloseCallBack(closeCallBack);
        }

        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(clickClassName);
        return jobFormInfo;
    }
    /**
     * 创建 JobInfo
     * @param appId
     * @param jobName       任务名称
     * @param jobId         任务id
     * @param taskClassName 类名路径
     * @param customParam  自定义参数
     * @return kd.bos.schedule.api.JobInfo
     */
    public JobInfo createJobInfo(String appId, String jobName, String jobId, String taskClassName, Map<String,Object> customParam) {
        // Builds a realtime job that runs taskClassName with customParam as its parameters; the
        // map is passed on as given.
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(jobName);
        jobInfo.setId(jobId);
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(customParam);
        return jobInfo;
    }

    /**
     *  根据模板编码、组织、属期与底稿用途查询底稿的计提方案id
     * @param templateType 模板编码
     * @param orgid 组织
     * @param startDate 开始日期
     * @param endDate  结束日期
     * @param draftPurpose 底稿用途
     * @return: java.lang.Long
     */
    public  Long getTaxPlan(String templateType, String orgid, String startDate, String endDate,String draftPurpose ) {
        // Returns 0 when no draft matches, so callers cannot tell "no draft" from a draft whose
        // plan id is 0.
        Long accrualplanId = 0L;
        DynamicObject draft = StatusUtils.queryOne(templateType, orgid, startDate, endDate, draftPurpose);
        if (null != draft) {
            accrualplanId = draft.getLong("accrualplan");
        }
        return accrualplanId;
    }

    /**
     *
     * 校验加计抵减计算规则的配置
     */
    public Map<String,String> checkJjdJRule(DynamicObject dataEntity,String orgId,String enddate,String taxPayerType,String ruleAndDraftPurpose) {
        Map<String,String> resultMap=new HashMap<>(8);
        resultMap.put("success","true");
        // An entity without a deductionrate property is treated as not "N" and goes through full
        // validation.
        String deductionrate = dataEntity.containsProperty("deductionrate") ? dataEntity.getString("deductionrate") : null;
        if ("N".equals(deductionrate)) {
            resultMap.put("success","true");
            return resultMap;
        }
        // The rule query uses the taxpayer type without its "zzs" prefix, e.g. "zzsybnsr" becomes
        // "ybnsr".
        List<DynamicObject> jjdjRuleList = RuleUtils.getSharingAndOrgRules(Long.parseLong(orgId), RuleTypeEnum.JJDJ, taxPayerType.replace("zzs",""), ruleAndDraftPurpose).get(RuleTypeEnum.JJDJ);
        QFilter qFilter=new QFilter("pid",QCP.equals,2337810124036504576L);
        // Keeps assist entries in effect on the end date: started on or before it, and ending on
        // or after it or with no end date.
        QFilter dateFilter = new QFilter("startdate", QCP.less_equals, DateUtils.stringToDate2(enddate)).and(new QFilter("enddate", QCP.large_equals, DateUtils.stringToDate2(enddate)).or("enddate", QCP.large_equals, QEmptyValue.value));
        DynamicObjectCollection assistEntry = QueryServiceHelper.query("tpo_tcvat_assist_entry", "id,startdate,enddate", new QFilter[]{qFilter, dateFilter});
        List<Long> notJjdjTypeIdList = assistEntry.stream().map(j -> j.getLong("id")).collect(Collectors.toList());
        boolean jjdj=false;
        boolean jjdjJxse=false;
        // Both flags accumulate across rules, so the conflict is reported as soon as any earlier
        // or current rule supplies each kind; the loop stops at the first failure and resultMap
        // keeps that message.
        for (DynamicObject jjdjRule : jjdjRuleList) {
            if("jjdj_jxse".equals(jjdjRule.getString("configtype")) && "1".equals(jjdjRule.getString("calcjjdj"))){
                jjdjJxse=true;
            }
            if("jjdj".equals(jjdjRule.getString("configtype"))){
                jjdj=true;
            }
            if(jjdj && jjdjJxse){
                resultMap.put("success","false");
                resultMap.put("msg",ResManager.loadKDString("加计抵减规则不可同时配置“配置类型”= “加计抵减额” 和 “加计抵减相关的进项税额规则（是否纳入加计抵减的计算=是）”的规则，请重新调整。", "TcvatDraftService_7", "taxc-tcvat", new Object[0]));
                break;
            }
            // Rules without a non-deductible input-tax type skip the validity check; a type whose
            // id is not among the entries in effect fails with the rule's number.
            if(null==jjdjRule.getDynamicObject("not_jjdj_type")){
                continue;
            }
            Long notJjdjType = jjdjRule.getDynamicObject("not_jjdj_type").getLong("id");
            if(!notJjdjTypeIdList.contains(notJjdjType)){
                resultMap.put("success","false");
                resultMap.put("msg",String.format(ResManager.loadKDString("加计抵减的规则（规则编码：%s）的政策已失效，请再次确认取数规则或者重新选择规则的“不得加计抵减的进项税额类型”。", "TcvatDraftService_6", "taxc-tcvat", new Object[0]), jjdjRule.getString("number")));
                break;
            }

        }
        return resultMap;
    }

    /**
     * 按计税流水号和类型汇总查询指定金额字段
     * @param taxaccountserialno 计税流水号
     * @return
     */
    public BigDecimal queryOriginamountAmount(String taxaccountserialno,String datastatus,String entryName,String fieldName,String type){
        QFilter serialnoFilter = new QFilter("taxaccountserialno", QCP.equals, taxaccountserialno);
        // A blank object of the entity is created only to test whether it has a datastatus field;
        // entities without one are summed without a status filter.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entryName);
        if(dynamicObject.containsProperty("datastatus")){
            QFilter datastatusFilter = new QFilter("datastatus", QCP.equals, datastatus);
            serialnoFilter.and(datastatusFilter);
        }
        QFilter typeFilter = new QFilter("type", QCP.equals, type);
        // Sums fieldName over rows with this serial number and type, aliased back to fieldName so
        // it can be read by that name; zero is returned when no row comes back.
        DynamicObject incomeDetail = QueryServiceHelper.queryOne(entryName, "sum("+fieldName+") as "+fieldName, new QFilter[]{serialnoFilter,typeFilter});
        if(null!=incomeDetail){
            return incomeDetail.getBigDecimal(fieldName);
        }
        return BigDecimal.ZERO;
    }

    /**
     * 构建参数对象
     *
     * @param orgid           组织id
     * @param skssqq          税款所属期起
     * @param skssqz          税款所属期止
     * @param templateType    模板名称
     * @param templateId      模板id
     * @param modelId         表单id
     * @param draftPurpose    底稿用途
     */
    public DeclareRequestModel getParamByEdit(String orgid, String skssqq, String skssqz, String templateType, Long templateId, Long modelId, String draftPurpose) {
        DeclareRequestModel requestModel = new DeclareRequestModel();
        QFilter qFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid))
                .and("skssqq", QCP.equals, DateUtils.stringToDate2(skssqq))
                .and("skssqz", QCP.equals, DateUtils.stringToDate2(skssqz))
                .and("draftpurpose", QCP.equals, draftPurpose)
                .and("templatetype", QCP.equals, templateType);
        //查询是否已经有申报单
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(MultiTableEnum.TSCOO1.getDeclareMainTable(), "id,billno,billstatus", new QFilter[]{qFilter});
        // 生成申报id
        Long sbbId = TaxDeclarePluginService.generateSBBId(MultiTableEnum.TSCOO1.getDeclareMainTable());
        Map<String, Object> bizParamsMap = new HashMap<>(1);
        bizParamsMap.put("draftpurpose", draftPurpose);
        bizParamsMap.put("billno", sbbId);
        // 底稿编号-申报sbbid
        bizParamsMap.put("draftnumber", sbbId);
        requestModel.setExtendParams(bizParamsMap);
        requestModel.setModelId(modelId);
        requestModel.setOrgId(Long.parseLong(orgid));
        requestModel.setTemplateType(templateType);
        requestModel.setSkssqq(skssqq);
        requestModel.setSkssqz(skssqz);
        requestModel.setOperation("edit");
        requestModel.setRefresh(true);
        requestModel.setTemplateId(templateId);
        // The unique key joins organisation, period start, period end, template and purpose with
        // underscores, e.g. "<orgid>_<skssqq>_<skssqz>_<templateType>_<draftPurpose>".
        String uniKey = String.format("%s_%s_%s_%s_%s", orgid, skssqq, skssqz, templateType, draftPurpose);
        requestModel.setUniKey(uniKey);
        requestModel.setTaxationsys(1L);
        requestModel.setCustomEvent("recalc");

        if (dynamicObject == null) {
            requestModel.setId(sbbId);
        } else {
            requestModel.setCustomEvent("recalc");
            requestModel.setId(dynamicObject.getLong("id"));
        }
        return requestModel;
    }

}
