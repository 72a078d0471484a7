/*
 * Builds the rows of a multi-column VAT draft table, two result maps per "accountOrg#dimension"
 * key: one marked "ybxm" and one marked "jzjtxm", each holding cell values under "fwdzlb_...#hszz"
 * names. query reads the period and purpose from the request, loads eight draft sections through
 * the account services into a DraftMetaDataDTO, resolves a row-grouping function from the tax plan
 * and passes everything to getDynamicRowList. That method groups each section by key, gathers the
 * union of keys and fills both maps for each key in sorted order. Cell values are sums of the
 * grouped rows, values from a remote fetchMdtsYtse call, values from the previous declaration, or
 * zero. getDynamicRowList_3x does the same from a DraftDynamicRowDTO, reads previous values from
 * stored multi-column rows and writes more cells to both maps; in both builders the helper calls
 * must run in order because later cells read earlier ones back.
 */
package kd.taxc.tcvat.business.dynamicrow.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.business.bos.FlexFieldBusiness;
import kd.taxc.bdtaxr.business.fi.FinanceSourceService;
import kd.taxc.bdtaxr.common.enums.bos.FlexFieldTypeEnum;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.service.account.AddDeductionService;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.account.DiffDeductionService;
import kd.taxc.tcvat.business.service.account.IncomeDraftService;
import kd.taxc.tcvat.business.service.account.JzjtJxseDraftService;
import kd.taxc.tcvat.business.service.account.PrepayBatchDraftService;
import kd.taxc.tcvat.business.service.account.RolloutDraftService;
import kd.taxc.tcvat.business.service.account.TaxReductionDraftService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.task.util.dimension.DimensionServiceHelper;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

/**
 * Dynamic-list plugin whose query override is the entry point; the public helpers are shared by
 * both row builders, and the service and lookup-map fields are created once per plugin instance
 * and reused on every call.
 */
public class TcvatZlbMultiFetchDataPlugin extends AbstractDynamicListBasePlugin {
    private Log logger = LogFactory.getLog(TcvatZlbMultiFetchDataPlugin.class);

    /**
     * Rule types sent to the remote fetchMdtsYtse call; the returned outer map is read back with
     * exactly these keys ("mdt" for cell 11, "md" for cell 38, "jzjtsjtse" for cell 69), each
     * inner map being keyed by the same "accountOrg#dimension" text used for grouping.
     */
    private String[] ruleTypeArray={"mdt","md","jzjtsjtse"};
    /**
     * Each draft service below is called once per query to load one section of the
     * DraftMetaDataDTO; diffDeductionService is also used by both row builders to fetch the
     * previous fb3 rows.
     */
    private IncomeDraftService incomeDraftService = new IncomeDraftService();
    private DeductionService deductionService=new DeductionService();
    private JzjtJxseDraftService jzjtJxseDraftService=new JzjtJxseDraftService();
    private RolloutDraftService rolloutDraftService=new RolloutDraftService();
    private AddDeductionService addDeductionService=new AddDeductionService();
    private TaxReductionDraftService taxReductionDraftService=new TaxReductionDraftService();
    private DiffDeductionService diffDeductionService=new DiffDeductionService();
    private PrepayBatchDraftService prepayBatchDraftService=new PrepayBatchDraftService();
    /**
     * Turns an accrual tax plan id into the function that gives each draft row its
     * "accountOrg#dimension" grouping key; both row builders split that key on '#'.
     */
    private DimensionServiceHelper dimensionServiceHelper=new DimensionServiceHelper();
    /**
     * Supplies the accrual tax plan id in query from the template type, organization, period
     * strings and draft purpose.
     */
    private TcvatDraftService tcvatDraftService=new TcvatDraftService();

    /**
     * Property names read from draft rows: taxamount is summed for deduction cell 9 and income
     * cells 1 to 4, totaltaxamount for income cells 6 and 7.
     */
    private String taxAmount="taxamount";
    /**
     * Input tax of the jzjt input-tax draft; it is subtracted from the deduction total for the
     * ybxm cell 9 and written whole to the jzjtxm cell 9.
     */
    private String intputTax="jzjtjxtax";
    private String totalTaxAmount="totaltaxamount";
    /**
     * Rollout amounts: accountingamount is the full rollout and jzjtrolloutamount the part moved
     * to the jzjtxm row, so ybxm cell 10 is their difference.
     */
    private String accountingAmount="accountingamount";
    private String jzjtRolloutAmount="jzjtrolloutamount";
    /**
     * Only getDynamicRowList_3x reads this property, summing every tax reduction row of a key into
     * cell 23 for both rows.
     */
    private String currentAmount="currentamount";
    /**
     * Project numbers of the jzjt products, used as keys of the three maps below. Field
     * initializers run in declaration order, so these must stay declared above the maps or the
     * maps would be filled with null keys.
     */
    private String jmxmmcId1="jmxmmc_jzjt_4";
    private String jmxmmcId2="jmxmmc_jzjt_3";
    private String jmxmmcId3="jmxmmc_jzjt_1";
    private String jmxmmcId4="jmxmmc_jzjt_2";
    private String jmxmmcId5="jmxmmc_jzjt_5";
    /**
     * Refund method text written to jzjtxm cell 37, loaded through ResManager; the ids ending 4, 1
     * and 5 share one label and the ids ending 3 and 2 share the other.
     */
    private Map<String,String> tsfsMap=new HashMap<String,String>(){{
        put(jmxmmcId1,ResManager.loadKDString("超税负退税","TcvatSjjtInitParams_0",
                "taxc-bdtaxr-common", new Object[0]));
        put(jmxmmcId2,ResManager.loadKDString("按比例退税","TcvatSjjtInitParams_2",
                "taxc-bdtaxr-common", new Object[0]));
        put(jmxmmcId3,ResManager.loadKDString("超税负退税","TcvatSjjtInitParams_0",
                "taxc-bdtaxr-common", new Object[0]));
        put(jmxmmcId4,ResManager.loadKDString("按比例退税","TcvatSjjtInitParams_2",
                "taxc-bdtaxr-common", new Object[0]));
        put(jmxmmcId5,ResManager.loadKDString("超税负退税","TcvatSjjtInitParams_0",
                "taxc-bdtaxr-common", new Object[0]));
    }};
    /**
     * Refund ratio text written to jzjtxm cell 38; the marker "resource" tells
     * jzjtTaxAmountCalculate to replace it with the ratio stored on the product's resource-use
     * record.
     */
    private Map<String,String> tsblMap=new HashMap<String,String>(){{
        put(jmxmmcId1,"3%");
        put(jmxmmcId2,"resource");
        put(jmxmmcId3,"3%");
        put(jmxmmcId4, "50%");
        put(jmxmmcId5,"6%");
    }};
    /**
     * Code written to the jzjtxm fwdzlb_jmxmmc cell; the id ending _2 gives "4" and the id ending
     * _4 gives "1", so the code does not follow the id's trailing digit.
     */
    private Map<String,String> jmxmmcMap=new HashMap<String,String>(){{
        put(jmxmmcId1,"1");
        put(jmxmmcId2,"2");
        put(jmxmmcId3,"3");
        put(jmxmmcId4, "4");
        put(jmxmmcId5,"5");
    }};

    /**
     * Fills every draft section of the metadata before building rows, because getDynamicRowList
     * reads the sections back from the DTO rather than querying them itself.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        String orgId = bussinessParamsVo.getOrgId();

        // The period bounds are kept both as strings and as dates: the draft services take dates,
        // while the tax plan lookup and getDynamicRowList take the original strings.
        String skssqqStr = (String) bussinessParamsVo.getExtendParams().get("skssqq");
        String skssqzStr = (String) bussinessParamsVo.getExtendParams().get("skssqz");
        Date skssqq = DateUtils.stringToDate2(skssqqStr);
        Date skssqz = DateUtils.stringToDate2(skssqzStr);
        // String.valueOf turns a missing entry into the text "null" rather than a null reference,
        // so downstream metadata and service lookups then receive that text.
        String draftpurpose = String.valueOf(bussinessParamsVo.getExtendParams().get("draftpurpose"));
        String taxPayerType = String.valueOf(bussinessParamsVo.getExtendParams().get("taxPayerType"));
        String deadLine = String.valueOf(bussinessParamsVo.getExtendParams().get("deadLine"));
        // Id of the previous multi-column declaration used by getPreZlbMulti; when the parameter
        // is absent the text "0" is used, and every lookup parses it with Long.valueOf.
        String preMultiDeclareSbbid=(String)bussinessParamsVo.getExtendParams().getOrDefault("premultideclaresbbid","0");

        //获取中间表元数据，进行日期以及视图查询
        DraftMetaDataDTO draftMetaDataDTO = DraftMetaDataDTO.getMetaData(draftpurpose, taxPayerType);
        // Template type from the metadata selects the tax plan below, and with it the dimension
        // grouping of every section.
        String templateType=draftMetaDataDTO.getTemplateType();
        // 1.营业收入
        DynamicObjectCollection incomeDraft = incomeDraftService.queryIncome(orgId, skssqq, skssqz, draftMetaDataDTO, deadLine);
        // Each section's rows are stored on the DTO under their own getter; the eight sections
        // loaded here are exactly the ones getDynamicRowList groups.
        draftMetaDataDTO.getIncome().setDynamicRowList(incomeDraft);

        // 2.进项税
        DynamicObjectCollection deductionDraft = deductionService.queryDeduction(orgId, skssqq, skssqz, draftMetaDataDTO, deadLine);
        draftMetaDataDTO.getDeduction().setDynamicRowList(deductionDraft);

        // 3.即征即退进项税
        DynamicObjectCollection jzjtJxseDraft = jzjtJxseDraftService.queryJzjtJxseDraft(orgId, skssqq, skssqz, draftMetaDataDTO, deadLine);
        draftMetaDataDTO.getJzjtjxse().setDynamicRowList(jzjtJxseDraft);
        // 4.转出
        DynamicObjectCollection rolloutDraft = rolloutDraftService.queryRolloutDraft(orgId, skssqq, skssqz, draftMetaDataDTO, deadLine);
        draftMetaDataDTO.getRollOut().setDynamicRowList(rolloutDraft);
        //5.本期抵减税额
        DynamicObjectCollection addDeductionDraft = addDeductionService.queryAddDeductionDraft(orgId, skssqq, skssqz, draftMetaDataDTO, deadLine);
        draftMetaDataDTO.getAddDeduction().setDynamicRowList(addDeductionDraft);
        //6.本期减免税额
        DynamicObjectCollection taxReductionDraft = taxReductionDraftService.queryTaxReductionDraft(orgId, skssqq, skssqz, draftMetaDataDTO, deadLine, taxPayerType);
        // Tax reduction rows are the only section loaded with the taxpayer type; they later feed
        // cells 23 and 25, grouped by tax item and levy-refund flag.
        draftMetaDataDTO.getTaxReduction().setDynamicRowList(taxReductionDraft);
        //7.差额扣除
        DynamicObjectCollection diffductionDraft = diffDeductionService.queryDiffDeductionDraft(orgId,skssqq,skssqz,draftMetaDataDTO,deadLine);
        draftMetaDataDTO.getDiff().setDynamicRowList(diffductionDraft);
        //8.多次预缴
        DynamicObjectCollection prepayBatchDraft = prepayBatchDraftService.queryPrepayBatchDraft(orgId,
                skssqq, skssqz, draftMetaDataDTO, deadLine);
        draftMetaDataDTO.getPerpre().setDynamicRowList(prepayBatchDraft);

        // The tax plan is resolved after all drafts are loaded; its id only decides how rows are
        // keyed, not which rows were fetched.
        Long accrualplanId=tcvatDraftService.getTaxPlan(templateType,orgId,skssqqStr,skssqzStr,draftpurpose);
        Function<DynamicObject, String> dimensionGroupByFunction = dimensionServiceHelper.getDimensionGroupByFunctionByTaxPlanId(accrualplanId);
        return getDynamicRowList(draftMetaDataDTO, orgId, skssqqStr, skssqzStr, draftpurpose, taxPayerType,preMultiDeclareSbbid,dimensionGroupByFunction);
    }
    /**
     * Groups each draft section by the key function, pulls remote and previous-declaration values,
     * then emits a ybxm map and a jzjtxm map per key. Public, so any caller holding a filled DTO
     * and a grouping function can build the same rows.
     */
    public List<Map<String, Object>> getDynamicRowList(DraftMetaDataDTO draftMetaDataDTO,String orgId,String skssqqStr,String skssqzStr,String draftpurpose,String taxPayerType,
                           String preMultiDeclareSbbid,Function<DynamicObject, String> dimensionGroupByFunction) {
        //mdt:查询当期免抵退税应免抵税额
        //md : 城市维护建设税 免抵税
        Map<String, Map<String, BigDecimal>> map = (Map<String, Map<String, BigDecimal>>) DispatchServiceHelper.invokeBizService("taxc", "tcvat", "MdtsEngineServiceImpl",
                "fetchMdtsYtse", new Object[]{draftpurpose,orgId, skssqqStr, skssqzStr,ruleTypeArray});

        // Collects every key produced by any section, so a key with rows in only one section still
        // gets both output rows, with the other sections read as empty. Keys must have the form
        // "accountOrg#dimension" because the loop splits on '#'.
        Set<String> bizDimensionAndAccountOrgId =new HashSet<>(10);
        List<DynamicObject> incomeDynamicRowList = draftMetaDataDTO.getIncome().getDynamicRowList();
        // groupByOrgAndDeminsion adds this section's keys to the shared set as a side effect, so
        // all eight calls must run before the set is sorted and used.
        Map<String, List<DynamicObject>> incomeDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, incomeDynamicRowList);

        List<DynamicObject> deductionDynamicRowList = draftMetaDataDTO.getDeduction().getDynamicRowList();
        Map<String, List<DynamicObject>> deductionDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, deductionDynamicRowList);

        List<DynamicObject> jzjtJxseDynamicRowList = draftMetaDataDTO.getJzjtjxse().getDynamicRowList();
        Map<String, List<DynamicObject>> jzjtJxseDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, jzjtJxseDynamicRowList);

        List<DynamicObject> rolloutDynamicRowList = draftMetaDataDTO.getRollOut().getDynamicRowList();
        Map<String, List<DynamicObject>> rolloutDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, rolloutDynamicRowList);

        List<DynamicObject> addDeductionDynamicRowList = draftMetaDataDTO.getAddDeduction().getDynamicRowList();
        Map<String, List<DynamicObject>> addDeductionDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, addDeductionDynamicRowList);

        List<DynamicObject> taxReductionDynamicRowList = draftMetaDataDTO.getTaxReduction().getDynamicRowList();
        Map<String, List<DynamicObject>> taxReductionDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, taxReductionDynamicRowList);

        List<DynamicObject> diffductionDynamicRowList = draftMetaDataDTO.getDiff().getDynamicRowList();
        Map<String, List<DynamicObject>> diffductionDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, diffductionDynamicRowList);

        List<DynamicObject> prepayDynamicRowList = draftMetaDataDTO.getPerpre().getDynamicRowList();
        Map<String, List<DynamicObject>> prepayBatchDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, prepayDynamicRowList);

        boolean diffDeductionDraftExist = diffductionDynamicRowList.size() > 0;

        DynamicObjectCollection fb3List=diffDeductionService.getPreFb3(orgId, taxPayerType, skssqqStr, skssqzStr);
        // Sums qmye over the previous fb3 rows returned by getPreFb3; an empty result gives zero.
        BigDecimal fb3Qmye=fb3List.stream().map(dynamicObject -> dynamicObject.getBigDecimal("qmye")).reduce(BigDecimal.ZERO, BigDecimal::add);
        Date skssqq=DateUtils.stringToDate2(skssqqStr);
        Date skssqz=DateUtils.stringToDate2(skssqzStr);
        // Products are matched against the whole key set once, before the loop, so each key only
        // needs a map lookup inside jzjtTaxAmountCalculate.
        Map<String, List<DynamicObject>> jzjtProductMap=queryJzjtProject(orgId, skssqq, skssqz, bizDimensionAndAccountOrgId);

        List<Map<String, Object>> result = new ArrayList<>(bizDimensionAndAccountOrgId.size() * 2);
        // Keys are sorted as strings, so output order is lexicographic: "10#5" comes before "9#5".
        List<String> bizDimensionAndAccountOrgIdSorted = bizDimensionAndAccountOrgId.stream().sorted()
                .collect(Collectors.toList());

        // One empty list stands in for any section without rows for a key; the code in this file
        // only reads these lists, so sharing one instance across keys holds.
        List<DynamicObject> emptyObjectList = new ArrayList<>(1);
        // Each key produces exactly two result maps, added in the order ybxm then jzjtxm.
        for (String dimensionAndOrgstr : bizDimensionAndAccountOrgIdSorted) {
            List<DynamicObject> incomeDraftList = incomeDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> deductionDraftList = deductionDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> jzjtJxseDraftList = jzjtJxseDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> rolloutDraftList = rolloutDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> addDeductionDraftList = addDeductionDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> taxReductionDraftList = taxReductionDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> diffReductionDraftList = diffductionDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> prepayBatchDraftList = prepayBatchDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            Map<String, Object> ybxmDynamicColumnMap = new HashMap<>(16);
            Map<String, Object> jzjtxmDynamicColumnMap = new HashMap<>(16);
            // The key must contain '#': the first part is the account organization id, the second
            // the flex dimension id.
            String[] split = dimensionAndOrgstr.split("#");
            String accountOrgid = split[0];
            String bizDimension = split[1];
            // Long.valueOf needs a numeric dimension part; the flex auxiliary property found is
            // expanded by FinanceSourceService into its dimension objects.
            DynamicObject flexDimensionObject = QueryServiceHelper.queryOne("bd_flexauxprop", "id,value",
                    new QFilter[]{new QFilter("id", "=", Long.valueOf(bizDimension))});
            List<DynamicObject> bizDimensionList = FinanceSourceService.getBizDimension(flexDimensionObject);
            // Builds a label of "EntityName:value;" per dimension, e.g. two dimensions give
            // "A:x;B:y;". The same text is later used to find the previous declaration's row, so
            // its format must match what was stored in fwdzlb_ywwd before.
            StringBuilder dimensionNameBuffer = new StringBuilder();
            for (DynamicObject dimension : bizDimensionList) {
                dimensionNameBuffer.append(dimension.getDataEntityType().getDisplayName().toString())
                        .append(':').append(dimension.getString("name")).append(';');
            }
            // An empty label becomes "——", so the header cell and the previous-declaration lookups
            // both see "——" for keys without dimensions.
            if (dimensionNameBuffer.length() == 0) {
                dimensionNameBuffer.append("——");
            }
            // Header cells: account organization, dimension label, dimension id and the row
            // marker; this method stores the dimension id as the key's text, or 0L when blank.
            ybxmDynamicColumnMap.put("fwdzlb_hszz#hszz", Long.valueOf(accountOrgid));
            ybxmDynamicColumnMap.put("fwdzlb_ywwd#hszz", StringUtil.isBlank(dimensionNameBuffer.toString()) ? "——" : dimensionNameBuffer.toString());
            ybxmDynamicColumnMap.put("fwdzlb_ywwdid#hszz",StringUtil.isBlank(bizDimension)?0L:bizDimension);
            ybxmDynamicColumnMap.put("fwdzlb_xm#hszz","ybxm");

            jzjtxmDynamicColumnMap.put("fwdzlb_hszz#hszz", Long.valueOf(accountOrgid));
            jzjtxmDynamicColumnMap.put("fwdzlb_ywwd#hszz", StringUtil.isBlank(dimensionNameBuffer.toString()) ? "——" : dimensionNameBuffer.toString());
            jzjtxmDynamicColumnMap.put("fwdzlb_ywwdid#hszz",StringUtil.isBlank(bizDimension)?0L:bizDimension);
            jzjtxmDynamicColumnMap.put("fwdzlb_xm#hszz","jzjtxm");
            // Writes sales cells 1 to 4, 6 and 7 of both maps from this key's income rows.
            setCellsRefenceIncomeDraft(incomeDraftList, ybxmDynamicColumnMap,jzjtxmDynamicColumnMap);

            // Cell 5 is written as zero for both rows, independent of cells 1 to 4.
            ybxmDynamicColumnMap.put("fwdzlb_xse5xsehj#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_xse5xsehj#hszz",BigDecimal.ZERO);

            // Cell 9: ybxm gets all deduction tax minus the jzjt input tax, jzjtxm gets the jzjt
            // input tax. Example: deductions 1000 and jzjt input 300 give 700 and 300.
            BigDecimal taxAmountSum = deductionDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal(taxAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal jzjtIntputTaxSum = jzjtJxseDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal(intputTax)).reduce(BigDecimal.ZERO, BigDecimal::add);
            ybxmDynamicColumnMap.put("fwdzlb_jxse_9jxse#hszz",taxAmountSum.subtract(jzjtIntputTaxSum));
            jzjtxmDynamicColumnMap.put("fwdzlb_jxse_9jxse#hszz",jzjtIntputTaxSum);

            // Cell 10 splits rollouts the same way: accounting amount 500 with 120 of
            // jzjtrolloutamount gives ybxm 380 and jzjtxm 120.
            BigDecimal accountingAmountSum = rolloutDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal(accountingAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal jzjtRolloutAmountSum = rolloutDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal(jzjtRolloutAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
            ybxmDynamicColumnMap.put("fwdzlb_jxse_10jxsezc#hszz",accountingAmountSum.subtract(jzjtRolloutAmountSum));
            jzjtxmDynamicColumnMap.put("fwdzlb_jxse_10jxsezc#hszz", jzjtRolloutAmountSum);

            // Cell 11 reads the "mdt" map of the remote result by this key; a missing rule type or
            // key gives zero, and the value is stored unrounded.
            ybxmDynamicColumnMap.put("fwdzlb_11mdtytse#hszz",map.getOrDefault("mdt", new HashMap<>(1)).getOrDefault(dimensionAndOrgstr, BigDecimal.ZERO));
            jzjtxmDynamicColumnMap.put("fwdzlb_11mdtytse#hszz",BigDecimal.ZERO);
            //fwdzlb_12asysljsdnsjcybjse#hszz：按照《国家税务总局关于中石化所属企业增值税销项税额抵减增值税进项税额等问题的公告》规定，本栏次填写按月预缴申报时用抵减的增值税进项税额冲减的村建费和教育费附加的累计应抵减税额。
            ybxmDynamicColumnMap.put("fwdzlb_12asysljsdnsjcybjse#hszz",BigDecimal.ZERO);
            // Cells 13, 17, 22, 34 and 67 come from the previous declaration via getPreZlbMulti,
            // matched on account org, the dimension label and the row marker; the long argument
            // picks which cell row is read.
            ybxmDynamicColumnMap.put("fwdzlb_qmldse13sqldse#hszz",getPreZlbMulti(accountOrgid,dimensionNameBuffer.toString(),"ybxm",2092183218915712000L,Long.valueOf(preMultiDeclareSbbid)));
            jzjtxmDynamicColumnMap.put("fwdzlb_qmldse13sqldse#hszz",getPreZlbMulti(accountOrgid,dimensionNameBuffer.toString(),"jzjtxm",2092183218915712000L,Long.valueOf(preMultiDeclareSbbid)));
            // Cell 14 is fixed at zero for both rows.
            ybxmDynamicColumnMap.put("fwdzlb_qmldse14ydkjxse#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_qmldse14ydkjxse#hszz",BigDecimal.ZERO);
            // Cell 17 reads a different cell row from cell 13; each row of each key runs its own
            // lookup chain, so every previous-declaration cell costs separate queries.
            ybxmDynamicColumnMap.put("fwdzlb_jjdjse_17sqmjjdjeye#hszz",getPreZlbMulti(accountOrgid,dimensionNameBuffer.toString(),"ybxm",2092183219184148480L,Long.valueOf(preMultiDeclareSbbid)));
            jzjtxmDynamicColumnMap.put("fwdzlb_jjdjse_17sqmjjdjeye#hszz",getPreZlbMulti(accountOrgid,dimensionNameBuffer.toString(),"jzjtxm",2092183219184148480L,Long.valueOf(preMultiDeclareSbbid)));

            // Writes cells 18 and 19 of both maps from the add-deduction rows.
            setCellsRefenceAddSeductionDraft(addDeductionDraftList, ybxmDynamicColumnMap,jzjtxmDynamicColumnMap);
            //fwdzlb_jzxmse_22qcye#hszz：取上期申报表主表该行次数据
            BigDecimal ybxm_22=getPreZlbMulti(accountOrgid,dimensionNameBuffer.toString(),"ybxm", 2092183218966044672L,Long.valueOf(preMultiDeclareSbbid));
            ybxmDynamicColumnMap.put("fwdzlb_jzxmse_22qcye#hszz",ybxm_22);
            BigDecimal jzjtxm_22=getPreZlbMulti(accountOrgid,dimensionNameBuffer.toString(),"jzjtxm", 2092183218966044672L,Long.valueOf(preMultiDeclareSbbid));
            jzjtxmDynamicColumnMap.put("fwdzlb_jzxmse_22qcye#hszz",jzjtxm_22);

            // Sums currentamount per "taxitem_islevyrefund" pair, e.g. rows (T,0,50), (T,0,30),
            // (T,1,20) give T_0 = 80 and T_1 = 20; the _0 entry feeds ybxm and the _1 entry
            // jzjtxm.
            Map<String, BigDecimal> currentAmountSumMap = taxReductionDraftList.stream()
                    .collect(Collectors.groupingBy(r -> r.getString("taxitem") + "_" + r.getString("islevyrefund"),
                            Collectors.reducing(BigDecimal.ZERO, t -> t.getBigDecimal("currentamount"), BigDecimal::add)));

            // Cell 23 uses one tax item id and cell 25 below uses another; a pair with no rows
            // gives zero.
            ybxmDynamicColumnMap.put("fwdzlb_jzxmse_23jzfse#hszz",currentAmountSumMap.getOrDefault("2427752832120660992_0",BigDecimal.ZERO));
            jzjtxmDynamicColumnMap.put("fwdzlb_jzxmse_23jzfse#hszz",currentAmountSumMap.getOrDefault("2427752832120660992_1",BigDecimal.ZERO));
            // Cell 24 adds each row's own cell 23 to that row's opening balance. Example: openings
            // 100 and 40 with cell 23 of 30 and 20 give 24 = 130 and 60.
            BigDecimal ybxm_24=ybxm_22.add((BigDecimal) ybxmDynamicColumnMap.get("fwdzlb_jzxmse_23jzfse#hszz"));
            ybxmDynamicColumnMap.put("fwdzlb_jzxmse_242223jzydjse#hszz",ybxm_24);
            BigDecimal jzjtxm_24=jzjtxm_22.add((BigDecimal) jzjtxmDynamicColumnMap.get("fwdzlb_jzxmse_23jzfse#hszz"));
            jzjtxmDynamicColumnMap.put("fwdzlb_jzxmse_242223jzydjse#hszz",jzjtxm_24);


            // Cell 27 is zero here, so the cap used for cell 26 reduces to cell 28.
            BigDecimal ybxm_27=BigDecimal.ZERO;
            ybxmDynamicColumnMap.put("fwdzlb_zzsse27ybjsxm#hszz",ybxm_27);
            BigDecimal jzjtxm_27=BigDecimal.ZERO;
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsse27ybjsxm#hszz",jzjtxm_27);
            // Must run before cell 28 is read back below; it puts fwdzlb_zzsse_28jyjsxm#hszz into
            // both maps as a sum that starts at zero, so the read never sees a missing value.
            setCellsRefenceIncomeDraftAndDiffDeductionDraft(incomeDraftList, diffReductionDraftList, fb3Qmye,
                    ybxmDynamicColumnMap,jzjtxmDynamicColumnMap,diffDeductionDraftExist);
            // Read back from the map to feed calculateMinValue for each row.
            BigDecimal ybxm_28 =(BigDecimal) ybxmDynamicColumnMap.get("fwdzlb_zzsse_28jyjsxm#hszz");
            BigDecimal jzjtxm_28 =(BigDecimal) jzjtxmDynamicColumnMap.get("fwdzlb_zzsse_28jyjsxm#hszz");

            // Cell 25 is filled from the second tax item's current amounts, while cell 26 below
            // subtracts the computed ybxm_25 or jzjtxm_25 rather than this stored value.
            ybxmDynamicColumnMap.put("fwdzlb_jzxmse25sjjzdjse#hszz",currentAmountSumMap.getOrDefault("2427752832120660993_0",BigDecimal.ZERO));
            jzjtxmDynamicColumnMap.put("fwdzlb_jzxmse25sjjzdjse#hszz",currentAmountSumMap.getOrDefault("2427752832120660993_1",BigDecimal.ZERO));
            // Example: 24 = 130, 27 = 0, 28 = 50 gives 50 and cell 26 = 80; if 28 were 200 the
            // result is 130 and cell 26 = 0.
            BigDecimal ybxm_25=calculateMinValue(ybxm_24,ybxm_27,ybxm_28);
            BigDecimal jzjtxm_25=calculateMinValue(jzjtxm_24,jzjtxm_27,jzjtxm_28);
            // Cell 26 is 24 minus the capped amount; with cell 24 at or above zero it stays
            // between 0 and cell 24.
            ybxmDynamicColumnMap.put("fwdzlb_jzxmse26jzxmqmye#hszz",ybxm_24.subtract(ybxm_25));
            jzjtxmDynamicColumnMap.put("fwdzlb_jzxmse26jzxmqmye#hszz",jzjtxm_24.subtract(jzjtxm_25));



            //fwdzlb_zzsse_29ajyjsbfjsdnsjcybjse#hszz:按照《国家税务总局关于中石化所属企业增值税销项税额抵减增值税进项税额等问题的公告》规定，本栏次填写按月预缴申报时
            // 用抵减的增值税进项税额冲减的城建费和教育费附加的累计应抵减税额。
            ybxmDynamicColumnMap.put("fwdzlb_zzsse_29ajyjsbfjsdnsjcybjse#hszz",BigDecimal.ZERO);

            //fwdzlb_zzsse_33qzfcyjse#hszz#hszz：预缴增值税申报客户端属于账务处理时间为次月为势分预缴税款的，为取数据为账务处理时间为当月的办理税款预缴的数据；账务处理时间为次月为势分预缴税款的
            BigDecimal currentamountSum = prepayBatchDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal("currentamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Cell 33: ybxm gets the sum of this key's prepay batch amounts, jzjtxm zero. The key
            // ends in "#hszz#hszz", and readers of the map must use that exact text.
            ybxmDynamicColumnMap.put("fwdzlb_zzsse_33qzfcyjse#hszz#hszz",currentamountSum);
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsse_33qzfcyjse#hszz#hszz",BigDecimal.ZERO);
            // Cell 34 comes from the previous declaration's cell row chosen by the long argument,
            // for each row marker separately.
            ybxmDynamicColumnMap.put("fwdzlb_zzsse_34bqjnsqynse#hszz",getPreZlbMulti(accountOrgid,dimensionNameBuffer.toString(),"ybxm", 2092183219016375296L,Long.valueOf(preMultiDeclareSbbid)));
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsse_34bqjnsqynse#hszz",getPreZlbMulti(accountOrgid,dimensionNameBuffer.toString(),"jzjtxm", 2092183219016375296L,Long.valueOf(preMultiDeclareSbbid)));
            //fwdzlb_zzsse_35bqjnqjse#hszz:本期已申报的分支机构，总机构按照增值税纳税人申报表上缴增值税时，在总分税收比应分摊当期应补（退）税额的基础上，再加上允许就地扣缴的增值税税额。
            //根据总机构相关界面的回写或填写后计算，如果填过就取回写的字段，如果没有填就自动取值为0
            ybxmDynamicColumnMap.put("fwdzlb_zzsse_35bqjnqjse#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsse_35bqjnqjse#hszz",BigDecimal.ZERO);
            //fwdzlb_jzjtse_37_tsfs#hszz 退税方式
            //fwdzlb_jzjtse_38_tsbl#hszz 退税比例
            //fwdzlb_jmxmmc 减免项目名称
            jzjtTaxAmountCalculate(jzjtxmDynamicColumnMap, jzjtProductMap, dimensionAndOrgstr);

            // Cell 37 of the city construction group is zero for both rows; the jzjtxm refund
            // cells 37, 38 and jmxmmc were written just before by jzjtTaxAmountCalculate.
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss37jsfyjzzsse#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_cswhjss37jsfyjzzsse#hszz", BigDecimal.ZERO);
            //免抵税额赋值给ybxm
            BigDecimal md = map.getOrDefault("md", new HashMap<>(1)).getOrDefault(dimensionAndOrgstr, BigDecimal.ZERO);
            // Cell 38 takes the remote "md" value for this key rounded half-up to two places, e.g.
            // 12.345 becomes 12.35; only the ybxm map gets it in this method.
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_38jsfyjzzsmdse#hszz", md.setScale(2, RoundingMode.HALF_UP));
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_39jsfyjldtsbqkce#hszz", BigDecimal.ZERO);
            // Several cells from 39 to 64 are written only to the ybxm map in this method, while
            // getDynamicRowList_3x writes them to both maps.
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_40sfl#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_cswhjss_40sfl#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_42bqjmsfe#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_43xwqylslfjze#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_cswhjss_43xwqylslfjze#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_44bqyjsfe#hszz", BigDecimal.ZERO);


            ybxmDynamicColumnMap.put("fwdzlb_jyffj_46jsfyjzzsse#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jyffj_46jsfyjzzsse#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_48jsfyjldtsbqkce#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_49sfl#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jyffj_49sfl#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_51bqjmsfe#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_52xwqylslfjze#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jyffj_52xwqylslfjze#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_53bqdmje#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_54bqyjsfe#hszz", BigDecimal.ZERO);

            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_56jsfyjzzsse#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_dfjyfj_56jsfyjzzsse#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_58jsfyjldtsbqkce#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_59sfl#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_dfjyfj_59sfl#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_61bqjmsfe#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_62xwqylslfjze#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_dfjyfj_62xwqylslfjze#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_63bqdmje#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_64bqyjsfe#hszz", BigDecimal.ZERO);
            //下面是转抵扣第二部分
            BigDecimal accountingAmountSum11 = rolloutDraftList.stream().filter(r -> "11".equals(r.getString("rollouttype"))).map(dynamicObject -> dynamicObject.getBigDecimal(accountingAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Cell 66 sums accounting amounts of rollout rows whose rollouttype is exactly "11",
            // rounded half-up to two places; only ybxm gets it here.
            ybxmDynamicColumnMap.put("fwdzlb_zzsldtsefjsfkcqk_66dqxzkyykcdldtse#hszz",accountingAmountSum11.setScale(2, RoundingMode.HALF_UP));
            // Cell 67 for ybxm comes from the previous declaration; the jzjtxm map gets no cell 67
            // in this method.
            ybxmDynamicColumnMap.put("fwdzlb_zzsldtsefjsfkcqk_67sqjckyykcdldtse#hszz",getPreZlbMulti(accountOrgid,dimensionNameBuffer.toString(),"ybxm", 2092183218957655040L,Long.valueOf(preMultiDeclareSbbid)));

            // Cell 69 goes only to jzjtxm: the remote "jzjtsjtse" value for this key, rounded
            // half-up to two places, zero when absent.
            jzjtxmDynamicColumnMap.put("fwdzlb_69jzjtsjtsetsse#hszz",map.getOrDefault("jzjtsjtse", new HashMap<>(1)).getOrDefault(dimensionAndOrgstr, BigDecimal.ZERO).setScale(2,RoundingMode.HALF_UP));
            result.add(ybxmDynamicColumnMap);
            result.add(jzjtxmDynamicColumnMap);

        }
        // The list holds twice as many maps as there are distinct keys.
        return result;
    }
    /**
     * Caps cell 24 by cells 27 plus 28 and floors the result at zero; despite the parameter names,
     * it is used for the jzjtxm row as well.
     */
    public BigDecimal calculateMinValue(BigDecimal ybxm_24, BigDecimal ybxm_27, BigDecimal ybxm_28) {
        BigDecimal result = ybxm_24.min(ybxm_27.add(ybxm_28));

        // A result at or below zero yields zero, e.g. 24 = 130 and 27 + 28 = -10 give 0 rather
        // than -10.
        return result.compareTo(BigDecimal.ZERO) <= 0 ? BigDecimal.ZERO : result;
    }

    //获取上一申报期的多栏表数据
    public DynamicObjectCollection getPreMultiZlb(String orgid, String taxPayerType, String startDate, String endDate,
                                 String draftpurpose){
        // Finds the previous period's root draft for the org and reads its stored multi-column
        // rows; only getDynamicRowList_3x calls this.
        Date skssqq = DateUtils.stringToDate2(startDate);
        Date skssqz = DateUtils.stringToDate2(endDate);
        // Month numbers decide the period length: a start and end month two apart, such as April
        // and June, count as a quarter.
        int startMonth=DateUtils.getMonthOfDate(skssqq);
        int endMonth=DateUtils.getMonthOfDate(skssqz);
        // Offset -1 steps back one month; -3 steps back a quarter, so April to June looks for
        // January to March.
        int offSet=-1;
        if(endMonth-startMonth==2){
            offSet=-3;
        }

        Date prestartDate=DateUtils.addMonth(skssqq, offSet);
        Date preendDate = DateUtils.addMonthForLastDate(skssqz, offSet);
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("org", "=", Long.valueOf(orgid)));
        filterList.add(new QFilter("startdate", ">=", prestartDate));
        // The window is inclusive: any draft whose start and end both fall inside the shifted
        // period matches, and queryOne keeps just one.
        filterList.add(new QFilter("enddate", "<=", preendDate));
        filterList.add(new QFilter("templatetype", "=", taxPayerType));
        filterList.add(new QFilter("draftpurpose", "=", draftpurpose));
        // Root-level drafts are recognized by a step level that is empty, a single space or
        // "root".
        filterList.add(new QFilter("steplevel", "in", Arrays.asList("", " ", "root")));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_draft_main", "id",
                filterList.toArray(new QFilter[]{}));
        // No previous draft means an empty collection, which the caller turns into zero cells.
        if (null == dynamicObject) {
            return new DynamicObjectCollection();
        }
        // Rows are tied to the draft by sbbid; getDynamicRowList_3x indexes them by accountorg,
        // ywwdid and xm and reads qmldse, qmjjdjye, jzxmqmye, ybtse and jzxqkyykcdldtse by name.
        DynamicObjectCollection multiZlbList = QueryServiceHelper.query("tcvat_multi_zlb_dyncol",
                "accountorg,ywwdid,xm,sqldse,qcye,bqjnsqynse,sqjckyykcdldtse,qmldse,qmjjdjye,jzxmqmye,ybtse,sqmjjdjeye,jzxqkyykcdldtse",
                new QFilter[]{new QFilter("sbbid", "=",dynamicObject.getString("id"))});
        return multiZlbList;
    }

    /**
     * Groups one section by the key function and adds its keys to the shared set; the list must be
     * non-null and the function must not return null, since Collectors.groupingBy rejects null
     * keys.
     */
    private Map<String, List<DynamicObject>> groupByOrgAndDeminsion(Set<String> bizDimensionAndAccountOrgId, Function<DynamicObject, String> dimensionGroupByFunction, List<DynamicObject> incomeDynamicRowList) {
        Map<String, List<DynamicObject>> draftGroupMap = incomeDynamicRowList.stream().collect(Collectors.groupingBy(dimensionGroupByFunction));
        bizDimensionAndAccountOrgId.addAll(draftGroupMap.keySet());
        return draftGroupMap;
    }

    /**
     * Fills jzjtxm cells 37, 38 and fwdzlb_jmxmmc from the earliest-starting matched product for
     * this key; with no match it returns early and the map simply lacks these three cells.
     */
    public void jzjtTaxAmountCalculate(Map<String, Object> jzjtxmDynamicColumnMap, Map<String, List<DynamicObject>> jzjtProductMap, String dimensionAndOrgstr) {
        logger.info("jzjtProjectMap:{}===dimensionAndOrgstr:{}",JsonUtil.toJson(jzjtProductMap.keySet()),dimensionAndOrgstr);
        List<DynamicObject> dynamicObjectList = jzjtProductMap.getOrDefault(dimensionAndOrgstr, new ArrayList<>(1));
        if(dynamicObjectList.size()==0){
            return;
        }
        // Sorts the matched list in place by startdate ascending; the comparator never returns 0,
        // so products with equal start dates have no defined relative order.
        dynamicObjectList.sort((j1, j2) -> {
            Date startdate = j1.getDate("startdate");
            Date startdate2 = j2.getDate("startdate");
            return startdate.before(startdate2) ? -1 : 1;
        });
        // The first product's project number selects the refund method and ratio; a number absent
        // from the maps leaves null in those cells.
        String tsfs = tsfsMap.get(dynamicObjectList.get(0).getString("jzjtproject.number"));
        String tsbl = tsblMap.get(dynamicObjectList.get(0).getString("jzjtproject.number"));
        // For the "resource" marker the ratio comes from the resource-use record: refundratio 0.35
        // becomes "35%" after scaling by 100 and rounding half-up to an integer; a missing record
        // gives "0%".
        if ("resource".equals(tsbl)) {
            Long resourceUseId = dynamicObjectList.get(0).getLong("resourceuse");
            DynamicObject resourceUseObject = QueryServiceHelper.queryOne("tpo_tcvat_resource_use_en",
                    "refundratio", new QFilter[]{new QFilter("id", "=", resourceUseId)});
            BigDecimal resource_tsbl = null == resourceUseObject ? BigDecimal.ZERO : resourceUseObject.getBigDecimal("refundratio");
            tsbl = resource_tsbl.multiply(new BigDecimal("100")).setScale(0,RoundingMode.HALF_UP).toString() + "%";
        }
        jzjtxmDynamicColumnMap.put("fwdzlb_jzjtse_37_tsfs#hszz", tsfs);
        jzjtxmDynamicColumnMap.put("fwdzlb_jzjtse_38_tsbl#hszz", tsbl);
        // Code from jmxmmcMap, e.g. jmxmmc_jzjt_2 gives "4".
        jzjtxmDynamicColumnMap.put("fwdzlb_jmxmmc#hszz", jmxmmcMap.get(dynamicObjectList.get(0).getString("jzjtproject.number")));
    }
    /**
     * Loads enabled jzjt products with status "C" that are valid for the whole period and re-keys
     * them by the table's "accountOrg#dimension", so they line up with the loop keys. Every key
     * must contain '#' with two numeric parts.
     */
    public Map<String, List<DynamicObject>> queryJzjtProject(String orgId,Date skssqq,Date skssqz,Set<String> bizDimensionAndAccountOrgId){
        Set<Long> accountOrgSet=new HashSet<>(bizDimensionAndAccountOrgId.size());
        List<Long> zlbBizDimensionSet=new ArrayList<>(bizDimensionAndAccountOrgId.size());
        // Splits each key into org and dimension; dimensions go into a list, so a dimension shared
        // by several orgs is matched once per occurrence.
        for (String object : bizDimensionAndAccountOrgId) {
            String[] split = object.split("#");
            accountOrgSet.add(Long.valueOf(split[0]));
            zlbBizDimensionSet.add(Long.valueOf(split[1]));
        }

        QFilter orgFilter = new QFilter("accountorg","in",accountOrgSet);
        // A product counts only if its validity covers the whole tax period: start on or before
        // skssqq and end on or after skssqz.
        QFilter startDateFilter = new QFilter("startdate", "<=", skssqq).and(new QFilter("enddate", ">=", skssqz));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");
        DynamicObjectCollection jzjtProductCollection = QueryServiceHelper.query("tcvat_jzjt_product",
                "startdate,jzjtproject.number,accountorg,bizdimension,resourceuse", new QFilter[] { orgFilter, startDateFilter,enableFilter,statusFilter });
        // No products at all yields an empty map, and jzjtTaxAmountCalculate then writes nothing
        // for any key.
        if(jzjtProductCollection.size()>0){
            // Distinct product dimensions are the candidates that FlexFieldBusiness.matchDimention
            // compares against each table dimension.
            List<Long> jzjtDizdimension = jzjtProductCollection.stream().map(j -> j.getLong("bizdimension")).distinct().collect(Collectors.toList());
            Map<String, List<DynamicObject>> resultCollect=new HashMap<>(jzjtDizdimension.size());
            logger.info("zlbBizDimensionSet:{}===jzjtDizdimension:{}",SerializationUtils.toJsonString(zlbBizDimensionSet),SerializationUtils.toJsonString(jzjtDizdimension));
            for (Long zlbDimension : zlbBizDimensionSet) {
                List<Long> resultDimension = FlexFieldBusiness.matchDimention(jzjtDizdimension, zlbDimension, FlexFieldTypeEnum.FLEXPROP);
                if(CollectionUtils.isEmpty(resultDimension)){
                    // When matching finds nothing, a product dimension 0 still matches a table
                    // dimension 0; any other unmatched dimension is skipped.
                    if(jzjtDizdimension.contains(0L) && zlbDimension.equals(0L)){
                     resultDimension=new ArrayList<>(1);
                        resultDimension.add(0L);
                    }else{
                        continue;
                    }
                }
                // resultDimension may be reassigned above, so it is copied into a list the filter
                // lambda can capture as effectively final.
                List<Long> result=new ArrayList<>(10);
                result.addAll(resultDimension);
                // Products whose dimension matched are grouped by their own org and dimension.
                Map<String, List<DynamicObject>> collect = jzjtProductCollection.stream().filter(j -> result.contains(j.getLong("bizdimension")))
                        .collect(Collectors.groupingBy(j -> j.getString("accountorg") + "#" + j.getString("bizdimension")));
                for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
                    String[] split = entry.getKey().split("#");
                    // Each group is stored under the product's org and the table dimension; if two
                    // matched product dimensions share an org, the later put replaces the earlier
                    // group for that key.
                    String key = split[0] + "#" + zlbDimension.toString();
                    List<DynamicObject> dynamicObjectList = entry.getValue();
                    resultCollect.put(key, dynamicObjectList);
                }
            }
            logger.info("resultCollect:{}",SerializationUtils.toJsonString(resultCollect));
            return resultCollect;
        }else{
            return new HashMap<>(1);
        }
    }
    /**
     * Reads one cell of the previous declaration: the value at row preCellRowId for the table row
     * whose org, dimension label and row marker all match. Each step is a separate query on the
     * declaration detail, and any step that finds nothing returns zero.
     */
    public BigDecimal getPreZlbMulti(String orgId,String ywwd,String xm,Long preCellRowId,Long preMultiSbbid){
        //依次按核算组织、业务维度、项目定位上期多栏表的行序号，再取指定行的值
        DynamicObjectCollection hszzIndexCollection=QueryServiceHelper.query("tpo_declare_detail_tsc",
                "index",new QFilter[]{new QFilter("entryid","=",preMultiSbbid),new QFilter("value","=",orgId),
                        new QFilter("column","=",2092183219779738624L),new QFilter("row","=",2092185433264955392L)} );
        // Indexes of table rows whose org cell equals orgId; the org, dimension and marker cells
        // share one column filter and differ by row id.
        List<Integer> hszzIndexList = hszzIndexCollection.stream().map(h -> h.getInt("index")).collect(Collectors.toList());
        if(hszzIndexList.size()==0){
            return BigDecimal.ZERO;
        }
        // Narrows to indexes whose dimension label equals ywwd, so the label built by the caller
        // must equal the stored text exactly.
        DynamicObjectCollection ywwdIndexCollection=QueryServiceHelper.query("tpo_declare_detail_tsc",
                "index",new QFilter[]{new QFilter("entryid","=",preMultiSbbid),new QFilter("value","=",ywwd),
                        new QFilter("index","in",hszzIndexList),
                        new QFilter("column","=",2092183219779738624L),new QFilter("row","=",2092185563187716096L)} );
        List<Integer> ywwdIndexList = ywwdIndexCollection.stream().map(h -> h.getInt("index")).collect(Collectors.toList());
        if(ywwdIndexList.size()==0){
            return BigDecimal.ZERO;
        }
        // Narrows again by the row marker, "ybxm" or "jzjtxm".
        DynamicObjectCollection xmIndexCollection=QueryServiceHelper.query("tpo_declare_detail_tsc",
                "index",new QFilter[]{new QFilter("entryid","=",preMultiSbbid),new QFilter("value","=",xm),
                        new QFilter("index","in",ywwdIndexList),
                        new QFilter("column","=",2092183219779738624L),new QFilter("row","=",2092185697514496000L)} );
        List<Integer> xmIndexList = xmIndexCollection.stream().map(h -> h.getInt("index")).collect(Collectors.toList());
        if(xmIndexList.size()==0){
            return BigDecimal.ZERO;
        }
        // Reads the requested cell at the surviving indexes.
        DynamicObjectCollection valueCollection=QueryServiceHelper.query("tpo_declare_detail_tsc",
                "id,value",new QFilter[]{new QFilter("entryid","=",preMultiSbbid),
                        new QFilter("index","in",xmIndexList),
                        new QFilter("column","=",2092183219779738624L),new QFilter("row","=",preCellRowId)} );
        if(valueCollection.size()==0){
            return BigDecimal.ZERO;
        }
        // If several indexes survive, only the first returned row's value is used.
        return valueCollection.get(0).getBigDecimal("value");

    }
    /**
     * Sums add-deduction rows by servicetype: "0" into ybxm, "1" into jzjtxm, currentamount into
     * cell 18 and currentdecrease into cell 19, rounded half-up to two places; other servicetypes
     * are ignored. Example: ybxm amounts 10.005 and 5 give cell 18 = 15.01.
     */
    public void setCellsRefenceAddSeductionDraft(List<DynamicObject> addDeductionDraftList, Map<String, Object> ybxmDynamicColumnMap,Map<String, Object> jzjtxmDynamicColumnMap) {
        //计算18、19
        BigDecimal ybxmCells18 = BigDecimal.ZERO;
        BigDecimal ybxmCells19 = BigDecimal.ZERO;
        BigDecimal jzjtxmcells18 = BigDecimal.ZERO;
        BigDecimal jzjtxmcells19 = BigDecimal.ZERO;
        for (DynamicObject addDeductionDraft : addDeductionDraftList) {
            if ("0".equals(addDeductionDraft.getString("servicetype"))) {
                ybxmCells18 = ybxmCells18.add(addDeductionDraft.getBigDecimal("currentamount"));
                ybxmCells19 = ybxmCells19.add(addDeductionDraft.getBigDecimal("currentdecrease"));
            }
            if ("1".equals(addDeductionDraft.getString("servicetype"))) {
                jzjtxmcells18 = jzjtxmcells18.add(addDeductionDraft.getBigDecimal("currentamount"));
                jzjtxmcells19 = jzjtxmcells19.add(addDeductionDraft.getBigDecimal("currentdecrease"));
            }
        }
        ybxmDynamicColumnMap.put("fwdzlb_jjdjse_18jjdjfse#hszz", ybxmCells18.setScale(2, RoundingMode.HALF_UP));
        ybxmDynamicColumnMap.put("fwdzlb_jjdjse_19djjjdje#hszz", ybxmCells19.setScale(2, RoundingMode.HALF_UP));
        jzjtxmDynamicColumnMap.put("fwdzlb_jjdjse_18jjdjfse#hszz", jzjtxmcells18.setScale(2, RoundingMode.HALF_UP));
        jzjtxmDynamicColumnMap.put("fwdzlb_jjdjse_19djjjdje#hszz", jzjtxmcells19.setScale(2, RoundingMode.HALF_UP));
    }

    /**
     * 根据收入底稿计算一般项目与即征即退项目的销售额栏次
     *
     * @param incomeDraftList
     * @param ybxmDynamicColumnMap
     * @param jzjtxmDynamicColumnMap
     */
    public void setCellsRefenceIncomeDraft(List<DynamicObject> incomeDraftList, Map<String, Object> ybxmDynamicColumnMap,Map<String, Object> jzjtxmDynamicColumnMap) {
        //计算1-4
        BigDecimal ybxmCells1 = BigDecimal.ZERO;
        // Cells 3 and 4 have no jzjtxm accumulator: only rows with jzjt "0" feed them, and the
        // jzjtxm map gets zero for both.
        BigDecimal ybxmCells2 = BigDecimal.ZERO;
        BigDecimal ybxmCells3 = BigDecimal.ZERO;
        BigDecimal ybxmCells4 = BigDecimal.ZERO;
        //计算6、7
        BigDecimal ybxmCells6 = BigDecimal.ZERO;
        BigDecimal ybxmCells7 = BigDecimal.ZERO;

        BigDecimal jzjtxmcells1 = BigDecimal.ZERO;
        BigDecimal jzjtxmcells2 = BigDecimal.ZERO;

        BigDecimal jzjtxmcells6 = BigDecimal.ZERO;
        BigDecimal jzjtxmcells7 = BigDecimal.ZERO;

        //(1)查询所有的税收编码的id

        DynamicObjectCollection taxCodeCollection = QueryServiceHelper.query("tpo_tcvat_taxrateentry",
                "id,mergecode", new QFilter[]{new QFilter("mergecode", "like", "1%").or("mergecode", "like", "2%").or("mergecode", "like", "3%")
                        .or("mergecode", "like", "4%").or("mergecode", "like", "5%")});
        // Groups tax rate entry ids by the first digit of mergecode, e.g. a mergecode starting
        // with "2" puts its id in set "2". The query runs on every call, so once per key.
        Map<String, Set<String>> mergeCodeToIdMap = taxCodeCollection.stream().collect(Collectors.groupingBy(t -> t.getString("mergecode").substring(0, 1), Collectors.mapping(t -> t.getString("id"), Collectors.toSet())));
        Set<String> mergeCodeStartWith1 = mergeCodeToIdMap.get("1");
        Set<String> mergeCodeStartWith2 = mergeCodeToIdMap.get("2");
        Set<String> mergeCodeStartWith3 = mergeCodeToIdMap.get("3");
        Set<String> mergeCodeStartWith4 = mergeCodeToIdMap.get("4");
        Set<String> mergeCodeStartWith5 = mergeCodeToIdMap.get("5");
        // Rows are classified by taxmethodtype and by the jzjt flag; a row with any other value of
        // either adds nothing.
        for (DynamicObject incomeDraft : incomeDraftList) {
            // Method type "2": taxamount goes to cell 1, and totaltaxamount to cell 6 when the
            // business type's id is in sets 1 or 2, or to cell 7 when it is in sets 3, 4 or 5.
            // Example: taxamount 100, totaltaxamount 13, business type in set 1 gives cell 1 = 100
            // and cell 6 = 13.
            if ("2".equals(incomeDraft.getString("taxmethodtype"))) {
                if ("0".equals(incomeDraft.getString("jzjt"))) {
                    ybxmCells1 = ybxmCells1.add(incomeDraft.getBigDecimal(taxAmount));
                    if (mergeCodeStartWith1.contains(getBusinesstype(incomeDraft)) || mergeCodeStartWith2.contains(getBusinesstype(incomeDraft))) {
                        ybxmCells6 = ybxmCells6.add(incomeDraft.getBigDecimal(totalTaxAmount));
                    }
                    if (mergeCodeStartWith3.contains(getBusinesstype(incomeDraft)) || mergeCodeStartWith4.contains(getBusinesstype(incomeDraft)) ||
                            mergeCodeStartWith5.contains(getBusinesstype(incomeDraft))) {
                        ybxmCells7 = ybxmCells7.add(incomeDraft.getBigDecimal(totalTaxAmount));
                    }
                }
                if ("1".equals(incomeDraft.getString("jzjt"))) {
                    jzjtxmcells1 = jzjtxmcells1.add(incomeDraft.getBigDecimal(taxAmount));
                    if (mergeCodeStartWith1.contains(getBusinesstype(incomeDraft)) || mergeCodeStartWith2.contains(getBusinesstype(incomeDraft))) {
                        jzjtxmcells6 = jzjtxmcells6.add(incomeDraft.getBigDecimal(totalTaxAmount));
                    }
                    if (mergeCodeStartWith3.contains(getBusinesstype(incomeDraft)) || mergeCodeStartWith4.contains(getBusinesstype(incomeDraft)) ||
                            mergeCodeStartWith5.contains(getBusinesstype(incomeDraft))) {
                        jzjtxmcells7 = jzjtxmcells7.add(incomeDraft.getBigDecimal(totalTaxAmount));
                    }
                }

            }
            // Types "4" and "5" add taxamount to cell 2 of the row matching the jzjt flag.
            if ("4".equals(incomeDraft.getString("taxmethodtype")) || "5".equals(incomeDraft.getString("taxmethodtype"))) {
                if ("0".equals(incomeDraft.getString("jzjt"))) {
                    ybxmCells2 = ybxmCells2.add(incomeDraft.getBigDecimal(taxAmount));
                }
                if ("1".equals(incomeDraft.getString("jzjt"))) {
                    jzjtxmcells2 = jzjtxmcells2.add(incomeDraft.getBigDecimal(taxAmount));
                }
            }
            // Type "20" feeds ybxm cell 3 only.
            if ("20".equals(incomeDraft.getString("taxmethodtype"))) {
                if ("0".equals(incomeDraft.getString("jzjt"))) {
                    ybxmCells3 = ybxmCells3.add(incomeDraft.getBigDecimal(taxAmount));
                }
            }
            // Types "3" and "19" feed ybxm cell 4 only.
            if ("3".equals(incomeDraft.getString("taxmethodtype")) || "19".equals(incomeDraft.getString("taxmethodtype"))) {
                if ("0".equals(incomeDraft.getString("jzjt"))) {
                    ybxmCells4 = ybxmCells4.add(incomeDraft.getBigDecimal(taxAmount));
                }
            }
        }
        // Sums are stored without rounding, unlike cells 18 and 19.
        ybxmDynamicColumnMap.put("fwdzlb_xse_1asysljsxse#hszz", ybxmCells1);
        ybxmDynamicColumnMap.put("fwdzlb_xse_2ajybfjsxse#hszz", ybxmCells2);
        ybxmDynamicColumnMap.put("fwdzlb_xse_3mdtbfckxse#hszz", ybxmCells3);
        ybxmDynamicColumnMap.put("fwdzlb_xse_4msxse#hszz", ybxmCells4);
        ybxmDynamicColumnMap.put("fwdzlb_xxse_6hwjjgxlxplw#hszz", ybxmCells6);
        ybxmDynamicColumnMap.put("fwdzlb_xxse_7fwbdchwxzc#hszz", ybxmCells7);


        jzjtxmDynamicColumnMap.put("fwdzlb_xse_1asysljsxse#hszz", jzjtxmcells1);
        jzjtxmDynamicColumnMap.put("fwdzlb_xse_2ajybfjsxse#hszz", jzjtxmcells2);
        jzjtxmDynamicColumnMap.put("fwdzlb_xse_3mdtbfckxse#hszz", BigDecimal.ZERO);
        jzjtxmDynamicColumnMap.put("fwdzlb_xse_4msxse#hszz", BigDecimal.ZERO);
        jzjtxmDynamicColumnMap.put("fwdzlb_xxse_6hwjjgxlxplw#hszz", jzjtxmcells6);
        jzjtxmDynamicColumnMap.put("fwdzlb_xxse_7fwbdchwxzc#hszz", jzjtxmcells7);

    }

    /**
     * Returns the business type as an id string comparable with the sets built from tax rate
     * entries: when the stored value is a BasedataProp the referenced object's id is read,
     * otherwise the value's string form is used.
     */
    public String getBusinesstype(DynamicObject incomeDraft) {
        Object object = incomeDraft.get("businesstype");
        if (object instanceof BasedataProp) {
            return incomeDraft.getDynamicObject("businesstype").getString("id");
        } else {
            return incomeDraft.getString("businesstype");
        }
    }


    //计算28
    public void setCellsRefenceIncomeDraftAndDiffDeductionDraft(List<DynamicObject> incomeDraftList,
                                                                List<DynamicObject> diffReductionDraftList, BigDecimal fb3Qmye,
                                                                Map<String, Object> ybxmDynamicColumnMap, Map<String, Object> jzjtxmDynamicColumnMap, boolean diffDeductionDraftExist) {

        //加总incomeDraftList中的jzjt="0"，taxrate是5%或3%的对象的"totaltaxamount"传入到28
        BigDecimal totalTaxAmount_0_3_5 = incomeDraftList.stream()
                .filter(i -> "0".equals(i.getString("jzjt")) && ("5%".equals(i.getString("taxrate")) || "3%".equals(i.getString("taxrate"))))
                .map(i -> i.getBigDecimal("totaltaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Same sum for jzjt "1" rows; rates are matched as exact strings, so only "5%" and "3%"
        // count.
        BigDecimal totalTaxAmount_1_3_5 = incomeDraftList.stream()
                .filter(i -> "1".equals(i.getString("jzjt")) && ("5%".equals(i.getString("taxrate")) || "3%".equals(i.getString("taxrate"))))
                .map(i -> i.getBigDecimal("totaltaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // Cell 28 is written on every call, so callers can read it back right after.
        ybxmDynamicColumnMap.put("fwdzlb_zzsse_28jyjsxm#hszz", totalTaxAmount_0_3_5);
        jzjtxmDynamicColumnMap.put("fwdzlb_zzsse_28jyjsxm#hszz", totalTaxAmount_1_3_5);


    }
    /**
     * Variant driven by a DraftDynamicRowDTO: the grouping function comes from the DTO's accrual
     * plan id, previous values from the stored rows of getPreMultiZlb, and more cells are written
     * to both maps than in getDynamicRowList. The metadata's draft sections must already be
     * filled.
     */
    public List<Map<String, Object>>  getDynamicRowList_3x(DraftMetaDataDTO draftMetaDataDTO,DraftDynamicRowDTO draftDynamicRowDTO){
        String orgId = draftDynamicRowDTO.getOrgId().toString();

        // Dates are formatted to strings for the remote call, fb3 and previous-table lookups, and
        // parsed back further down for the product query.
        String skssqqStr = DateUtils.format(draftDynamicRowDTO.getStartDate());
        String skssqzStr = DateUtils.format(draftDynamicRowDTO.getEndDate());

        String draftpurpose = draftDynamicRowDTO.getDraftPurpose();
        String taxPayerType = draftDynamicRowDTO.getTaxPayerType();
        Function<DynamicObject, String> dimensionGroupByFunction = dimensionServiceHelper.getDimensionGroupByFunctionByTaxPlanId(draftDynamicRowDTO.getAccrualplanId());

        //mdt:查询当期免抵退税应免抵税额
        //md : 城市维护建设税 免抵税
        Map<String, Map<String, BigDecimal>> map = (Map<String, Map<String, BigDecimal>>) DispatchServiceHelper.invokeBizService("taxc", "tcvat", "MdtsEngineServiceImpl",
                "fetchMdtsYtse", new Object[]{draftpurpose,orgId, skssqqStr, skssqzStr,ruleTypeArray});

        // Same key collection as getDynamicRowList: every section adds its keys before sorting.
        Set<String> bizDimensionAndAccountOrgId =new HashSet<>(10);
        List<DynamicObject> incomeDynamicRowList = draftMetaDataDTO.getIncome().getDynamicRowList();
        Map<String, List<DynamicObject>> incomeDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, incomeDynamicRowList);

        List<DynamicObject> deductionDynamicRowList = draftMetaDataDTO.getDeduction().getDynamicRowList();
        Map<String, List<DynamicObject>> deductionDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, deductionDynamicRowList);

        List<DynamicObject> jzjtJxseDynamicRowList = draftMetaDataDTO.getJzjtjxse().getDynamicRowList();
        Map<String, List<DynamicObject>> jzjtJxseDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, jzjtJxseDynamicRowList);

        List<DynamicObject> rolloutDynamicRowList = draftMetaDataDTO.getRollOut().getDynamicRowList();
        Map<String, List<DynamicObject>> rolloutDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, rolloutDynamicRowList);

        List<DynamicObject> addDeductionDynamicRowList = draftMetaDataDTO.getAddDeduction().getDynamicRowList();
        Map<String, List<DynamicObject>> addDeductionDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, addDeductionDynamicRowList);

        List<DynamicObject> taxReductionDynamicRowList = draftMetaDataDTO.getTaxReduction().getDynamicRowList();
        Map<String, List<DynamicObject>> taxReductionDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, taxReductionDynamicRowList);

        List<DynamicObject> diffductionDynamicRowList = draftMetaDataDTO.getDiff().getDynamicRowList();
        Map<String, List<DynamicObject>> diffductionDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, diffductionDynamicRowList);

        List<DynamicObject> prepayDynamicRowList = draftMetaDataDTO.getPerpre().getDynamicRowList();
        Map<String, List<DynamicObject>> prepayBatchDraftGroupMap = groupByOrgAndDeminsion(bizDimensionAndAccountOrgId, dimensionGroupByFunction, prepayDynamicRowList);

        boolean diffDeductionDraftExist = diffductionDynamicRowList.size() > 0;

        DynamicObjectCollection fb3List=diffDeductionService.getPreFb3(orgId, taxPayerType, skssqqStr, skssqzStr);
        BigDecimal fb3Qmye=fb3List.stream().map(dynamicObject -> dynamicObject.getBigDecimal("qmye")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The metadata's template type is passed as the templatetype filter for the previous
        // draft.
        DynamicObjectCollection preMultiZlb= getPreMultiZlb( orgId,  draftMetaDataDTO.getTemplateType(),  skssqqStr,
                 skssqzStr,  draftpurpose);
        // Previous rows are indexed by org id, dimension id and row marker joined without a
        // separator, matching the lookups inside the loop.
        Map<String,DynamicObject> preMultiZlbMap=new HashMap<>();
        for (DynamicObject dynamicObject : preMultiZlb) {
            preMultiZlbMap.put(dynamicObject.getString("accountorg")+dynamicObject.getString("ywwdid")+dynamicObject.getString("xm"), dynamicObject);
        }

        Date skssqq=DateUtils.stringToDate2(skssqqStr);
        Date skssqz=DateUtils.stringToDate2(skssqzStr);
        Map<String, List<DynamicObject>> jzjtProductMap=queryJzjtProject(orgId, skssqq, skssqz, bizDimensionAndAccountOrgId);

        List<Map<String, Object>> result = new ArrayList<>(bizDimensionAndAccountOrgId.size() * 2);
        List<String> bizDimensionAndAccountOrgIdSorted = bizDimensionAndAccountOrgId.stream().sorted()
                .collect(Collectors.toList());

        List<DynamicObject> emptyObjectList = new ArrayList<>(1);
        // Same per-key loop as getDynamicRowList, differing in where previous values come from and
        // which cells are computed or zero.
        for (String dimensionAndOrgstr : bizDimensionAndAccountOrgIdSorted) {
            List<DynamicObject> incomeDraftList = incomeDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> deductionDraftList = deductionDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> jzjtJxseDraftList = jzjtJxseDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> rolloutDraftList = rolloutDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> addDeductionDraftList = addDeductionDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> taxReductionDraftList = taxReductionDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> diffReductionDraftList = diffductionDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            List<DynamicObject> prepayBatchDraftList = prepayBatchDraftGroupMap.getOrDefault(dimensionAndOrgstr, emptyObjectList);
            Map<String, Object> ybxmDynamicColumnMap = new HashMap<>(16);
            Map<String, Object> jzjtxmDynamicColumnMap = new HashMap<>(16);
            String[] split = dimensionAndOrgstr.split("#");
            String accountOrgid = split[0];
            String bizDimension = split[1];
            // A blank dimension part becomes id 0, and this numeric id is what goes into
            // fwdzlb_ywwdid here.
            Long bizDimensionId=StringUtil.isBlank(bizDimension)?0L:Long.parseLong(bizDimension);
            DynamicObject flexDimensionObject = QueryServiceHelper.queryOne("bd_flexauxprop", "id,value",
                    new QFilter[]{new QFilter("id", "=", bizDimensionId)});
            List<DynamicObject> bizDimensionList = FinanceSourceService.getBizDimension(flexDimensionObject);
            StringBuilder dimensionNameBuffer = new StringBuilder();
            for (DynamicObject dimension : bizDimensionList) {
                dimensionNameBuffer.append(dimension.getDataEntityType().getDisplayName().toString())
                        .append(':').append(dimension.getString("name")).append(';');
            }
            // Missing previous rows leave these null, and each previous-period cell below then
            // falls back to zero.
            DynamicObject preMultiZlbYbxm = preMultiZlbMap.get(accountOrgid + bizDimension + "ybxm");
            DynamicObject preMultiZlbJzjtxm = preMultiZlbMap.get(accountOrgid + bizDimension + "jzjtxm");
            ybxmDynamicColumnMap.put("fwdzlb_hszz#hszz", Long.valueOf(accountOrgid));
            ybxmDynamicColumnMap.put("fwdzlb_ywwd#hszz", StringUtil.isBlank(dimensionNameBuffer.toString()) ? "——" : dimensionNameBuffer.toString());
            ybxmDynamicColumnMap.put("fwdzlb_ywwdid#hszz",bizDimensionId);
            ybxmDynamicColumnMap.put("fwdzlb_xm#hszz","ybxm");

            jzjtxmDynamicColumnMap.put("fwdzlb_hszz#hszz", Long.valueOf(accountOrgid));
            jzjtxmDynamicColumnMap.put("fwdzlb_ywwd#hszz", StringUtil.isBlank(dimensionNameBuffer.toString()) ? "——" : dimensionNameBuffer.toString());
            jzjtxmDynamicColumnMap.put("fwdzlb_ywwdid#hszz",bizDimensionId);
            jzjtxmDynamicColumnMap.put("fwdzlb_xm#hszz","jzjtxm");
            setCellsRefenceIncomeDraft(incomeDraftList, ybxmDynamicColumnMap,jzjtxmDynamicColumnMap);

            ybxmDynamicColumnMap.put("fwdzlb_xse5xsehj#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_xse5xsehj#hszz",BigDecimal.ZERO);

            BigDecimal taxAmountSum = deductionDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal(taxAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal jzjtIntputTaxSum = jzjtJxseDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal(intputTax)).reduce(BigDecimal.ZERO, BigDecimal::add);
            ybxmDynamicColumnMap.put("fwdzlb_jxse_9jxse#hszz",taxAmountSum.subtract(jzjtIntputTaxSum));
            jzjtxmDynamicColumnMap.put("fwdzlb_jxse_9jxse#hszz",jzjtIntputTaxSum);

            BigDecimal accountingAmountSum = rolloutDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal(accountingAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal jzjtRolloutAmountSum = rolloutDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal(jzjtRolloutAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
            ybxmDynamicColumnMap.put("fwdzlb_jxse_10jxsezc#hszz",accountingAmountSum.subtract(jzjtRolloutAmountSum));
            jzjtxmDynamicColumnMap.put("fwdzlb_jxse_10jxsezc#hszz", jzjtRolloutAmountSum);

            ybxmDynamicColumnMap.put("fwdzlb_11mdtytse#hszz",map.getOrDefault("mdt", new HashMap<>(1)).getOrDefault(dimensionAndOrgstr, BigDecimal.ZERO));
            jzjtxmDynamicColumnMap.put("fwdzlb_11mdtytse#hszz",BigDecimal.ZERO);
            //fwdzlb_12asysljsdnsjcybjse#hszz：按照《国家税务总局关于中石化所属企业增值税销项税额抵减增值税进项税额等问题的公告》规定，本栏次填写按月预缴申报时用抵减的增值税进项税额冲减的村建费和教育费附加的累计应抵减税额。
            ybxmDynamicColumnMap.put("fwdzlb_12asysljsdnsjcybjse#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_12asysljsdnsjcybjse#hszz",BigDecimal.ZERO);
            // Cells 13, 17, 22, 34 and ybxm 67 read qmldse, qmjjdjye, jzxmqmye, ybtse and
            // jzxqkyykcdldtse of the matching previous row.
            ybxmDynamicColumnMap.put("fwdzlb_qmldse13sqldse#hszz",null == preMultiZlbYbxm?BigDecimal.ZERO:preMultiZlbYbxm.getBigDecimal("qmldse"));
            jzjtxmDynamicColumnMap.put("fwdzlb_qmldse13sqldse#hszz",null == preMultiZlbJzjtxm?BigDecimal.ZERO:preMultiZlbJzjtxm.getBigDecimal("qmldse"));
            ybxmDynamicColumnMap.put("fwdzlb_qmldse14ydkjxse#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_qmldse14ydkjxse#hszz",BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jjdjse_17sqmjjdjeye#hszz",null == preMultiZlbYbxm?BigDecimal.ZERO:preMultiZlbYbxm.getBigDecimal("qmjjdjye"));
            jzjtxmDynamicColumnMap.put("fwdzlb_jjdjse_17sqmjjdjeye#hszz",null == preMultiZlbJzjtxm?BigDecimal.ZERO:preMultiZlbJzjtxm.getBigDecimal("qmjjdjye"));

            setCellsRefenceAddSeductionDraft(addDeductionDraftList, ybxmDynamicColumnMap,jzjtxmDynamicColumnMap);
            //fwdzlb_jzxmse_22qcye#hszz：取上期申报表主表该行次数据
            ybxmDynamicColumnMap.put("fwdzlb_jzxmse_22qcye#hszz",null == preMultiZlbYbxm?BigDecimal.ZERO:preMultiZlbYbxm.getBigDecimal("jzxmqmye"));
            jzjtxmDynamicColumnMap.put("fwdzlb_jzxmse_22qcye#hszz",null == preMultiZlbJzjtxm?BigDecimal.ZERO:preMultiZlbJzjtxm.getBigDecimal("jzxmqmye"));
            // Cell 23 here is the total current amount of all tax reduction rows for the key,
            // written to both rows without splitting by tax item or levy-refund flag.
            BigDecimal currentAmountSum = taxReductionDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal(currentAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
            ybxmDynamicColumnMap.put("fwdzlb_jzxmse_23jzfse#hszz",currentAmountSum);
            jzjtxmDynamicColumnMap.put("fwdzlb_jzxmse_23jzfse#hszz",currentAmountSum);
            // Cells 24 to 26 are zero in this variant.
            ybxmDynamicColumnMap.put("fwdzlb_jzxmse_242223jzydjse#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jzxmse_242223jzydjse#hszz",BigDecimal.ZERO);

            ybxmDynamicColumnMap.put("fwdzlb_jzxmse25sjjzdjse#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jzxmse25sjjzdjse#hszz",BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jzxmse26jzxmqmye#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jzxmse26jzxmqmye#hszz",BigDecimal.ZERO);

            ybxmDynamicColumnMap.put("fwdzlb_zzsse27ybjsxm#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsse27ybjsxm#hszz",BigDecimal.ZERO);
            // Cell 28 is written here but not read back in this variant, since cell 26 is fixed at
            // zero.
            setCellsRefenceIncomeDraftAndDiffDeductionDraft(incomeDraftList, diffReductionDraftList, fb3Qmye,
                    ybxmDynamicColumnMap,jzjtxmDynamicColumnMap,diffDeductionDraftExist);

            //fwdzlb_zzsse_29ajyjsbfjsdnsjcybjse#hszz:按照《国家税务总局关于中石化所属企业增值税销项税额抵减增值税进项税额等问题的公告》规定，本栏次填写按月预缴申报时
            // 用抵减的增值税进项税额冲减的城建费和教育费附加的累计应抵减税额。
            ybxmDynamicColumnMap.put("fwdzlb_zzsse_29ajyjsbfjsdnsjcybjse#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsse_29ajyjsbfjsdnsjcybjse#hszz",BigDecimal.ZERO);
            //fwdzlb_zzsse_33qzfcyjse#hszz#hszz：预缴增值税申报客户端属于账务处理时间为次月为势分预缴税款的，为取数据为账务处理时间为当月的办理税款预缴的数据；账务处理时间为次月为势分预缴税款的
            BigDecimal currentamountSum = prepayBatchDraftList.stream().map(dynamicObject -> dynamicObject.getBigDecimal("currentamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            ybxmDynamicColumnMap.put("fwdzlb_zzsse_33qzfcyjse#hszz#hszz",currentamountSum);
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsse_33qzfcyjse#hszz#hszz",BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_zzsse_34bqjnsqynse#hszz",null == preMultiZlbYbxm?BigDecimal.ZERO:preMultiZlbYbxm.getBigDecimal("ybtse"));
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsse_34bqjnsqynse#hszz",null == preMultiZlbJzjtxm?BigDecimal.ZERO:preMultiZlbJzjtxm.getBigDecimal("ybtse"));
            //fwdzlb_zzsse_35bqjnqjse#hszz:本期已申报的分支机构，总机构按照增值税纳税人申报表上缴增值税时，在总分税收比应分摊当期应补（退）税额的基础上，再加上允许就地扣缴的增值税税额。
            //根据总机构相关界面的回写或填写后计算，如果填过就取回写的字段，如果没有填就自动取值为0
            ybxmDynamicColumnMap.put("fwdzlb_zzsse_35bqjnqjse#hszz",BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsse_35bqjnqjse#hszz",BigDecimal.ZERO);
            //fwdzlb_jzjtse_37_tsfs#hszz 退税方式
            //fwdzlb_jzjtse_38_tsbl#hszz 退税比例
            //fwdzlb_jmxmmc 减免项目名称
            jzjtTaxAmountCalculate(jzjtxmDynamicColumnMap, jzjtProductMap, dimensionAndOrgstr);
            // ybxm also gets cells 37, 38 and jmxmmc, as zero, zero and empty text, so the ybxm
            // map has these keys even when the jzjtxm map does not.
            ybxmDynamicColumnMap.put("fwdzlb_jzjtse_37_tsfs#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jzjtse_38_tsbl#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jmxmmc#hszz", "");
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss37jsfyjzzsse#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_cswhjss37jsfyjzzsse#hszz", BigDecimal.ZERO);
            //免抵税额赋值给ybxm
            BigDecimal md = map.getOrDefault("md", new HashMap<>(1)).getOrDefault(dimensionAndOrgstr, BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_38jsfyjzzsmdse#hszz", md.setScale(2, RoundingMode.HALF_UP));
            // Unlike getDynamicRowList, cells 38 to 64 are written to both maps, all zero except
            // ybxm cell 38.
            jzjtxmDynamicColumnMap.put("fwdzlb_cswhjss_38jsfyjzzsmdse#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_39jsfyjldtsbqkce#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_cswhjss_39jsfyjldtsbqkce#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_40sfl#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_cswhjss_40sfl#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_42bqjmsfe#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_cswhjss_42bqjmsfe#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_43xwqylslfjze#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_cswhjss_43xwqylslfjze#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_cswhjss_44bqyjsfe#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_cswhjss_44bqyjsfe#hszz", BigDecimal.ZERO);


            ybxmDynamicColumnMap.put("fwdzlb_jyffj_46jsfyjzzsse#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jyffj_46jsfyjzzsse#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_48jsfyjldtsbqkce#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jyffj_48jsfyjldtsbqkce#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_49sfl#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jyffj_49sfl#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_51bqjmsfe#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jyffj_51bqjmsfe#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_52xwqylslfjze#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jyffj_52xwqylslfjze#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_53bqdmje#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jyffj_53bqdmje#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_jyffj_54bqyjsfe#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_jyffj_54bqyjsfe#hszz", BigDecimal.ZERO);

            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_56jsfyjzzsse#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_dfjyfj_56jsfyjzzsse#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_58jsfyjldtsbqkce#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_dfjyfj_58jsfyjldtsbqkce#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_59sfl#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_dfjyfj_59sfl#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_61bqjmsfe#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_dfjyfj_61bqjmsfe#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_62xwqylslfjze#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_dfjyfj_62xwqylslfjze#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_63bqdmje#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_dfjyfj_63bqdmje#hszz", BigDecimal.ZERO);
            ybxmDynamicColumnMap.put("fwdzlb_dfjyfj_64bqyjsfe#hszz", BigDecimal.ZERO);
            jzjtxmDynamicColumnMap.put("fwdzlb_dfjyfj_64bqyjsfe#hszz", BigDecimal.ZERO);
            //下面是转抵扣第二部分
            BigDecimal accountingAmountSum11 = rolloutDraftList.stream().filter(r -> "11"
                            .equals(r.getString("rollouttype")))
                    .map(dynamicObject -> dynamicObject.getBigDecimal(accountingAmount)).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Cell 66 for ybxm matches getDynamicRowList; jzjtxm gets zero here.
            ybxmDynamicColumnMap.put("fwdzlb_zzsldtsefjsfkcqk_66dqxzkyykcdldtse#hszz",accountingAmountSum11.setScale(2, RoundingMode.HALF_UP));
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsldtsefjsfkcqk_66dqxzkyykcdldtse#hszz",BigDecimal.ZERO);

            ybxmDynamicColumnMap.put("fwdzlb_zzsldtsefjsfkcqk_67sqjckyykcdldtse#hszz",null == preMultiZlbYbxm?BigDecimal.ZERO:preMultiZlbYbxm.getBigDecimal("jzxqkyykcdldtse"));
            jzjtxmDynamicColumnMap.put("fwdzlb_zzsldtsefjsfkcqk_67sqjckyykcdldtse#hszz",BigDecimal.ZERO);

            // Cell 69 is written to both maps here, with ybxm fixed at zero.
            jzjtxmDynamicColumnMap.put("fwdzlb_69jzjtsjtsetsse#hszz",map.getOrDefault("jzjtsjtse", new HashMap<>(1)).getOrDefault(dimensionAndOrgstr, BigDecimal.ZERO).setScale(2,RoundingMode.HALF_UP));
            ybxmDynamicColumnMap.put("fwdzlb_69jzjtsjtsetsse#hszz",BigDecimal.ZERO);
            result.add(ybxmDynamicColumnMap);
            result.add(jzjtxmDynamicColumnMap);

        }
        return result;
    }



}
