/*
 * Abstract base for value-added tax draft strategies: it gives default hooks, most of which return
 * null, false or do nothing, for subclasses to override, plus shared helpers. buildEngineModel
 * fills a TcvatEngineModel and a page cache with the period, taxpayer type, template type,
 * invoice-type map, draft id and draft metadata. saveRepInvoiceData and saveInvoiceNotConfigData
 * read that draft metadata, so they expect a model prepared this way. Both turn invoice data into
 * rows of a caller-named entity and hand them to PartitionSaveTask through ThreadPoolsService.
 * Other helpers validate deduction drafts, build period filters and find existing drafts whose
 * type or period differs from the current one.
 */
package kd.taxc.tcvat.business.service.draft.strategy;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.draft.DraftService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.dto.draft.DraftDynamicRowDTO;

/**
 * Subclasses override the hooks below for each taxpayer type or draft purpose; the shared helpers
 * are meant to be inherited as they are.
 */
public abstract class TcvatStrategy {

    /**
     * Each strategy instance creates its own service objects, and subclasses can reach them;
     * calcDraftRisk uses draftService and getRepeadDraft uses tcvatDraftService.
     */
    protected DeductionService deductionService = new DeductionService();

    protected DraftService draftService = new DraftService();

    protected TcvatDraftService tcvatDraftService = new TcvatDraftService();

    protected TaxDeclareHelper taxDeclareHelper = new TaxDeclareHelper();

    /**
     * Custom-parameter key under which buildEngineModel stores the taxpayer type; it also stores
     * the same value under the lower-case key "taxpayertype".
     */
    public static final String TAXPAYER_TYPE_KEY = "taxPayerType";

    /**
     * 申报单页面计算时，不同的增值税类型 初始化DeclareMap、DraftMap方法不同
     * @return
     */
    public Map<String, DeclarePageType> getDeclareMapAndStatusMap() {
        // The default returns the general-taxpayer draft map; strategies for other VAT types
        // override this.
        return TaxStepsConstant.getTcvatDraftYbnsr();
    }

    /**
     * The default has no property-change check and always answers false.
     */
    public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
        return Boolean.FALSE;
    }

    /**
     * 不同的增值税类型 不同的参数处理方法
     * @param orgId
     * @param skssqq
     * @param skssqz
     * @param taxPayerType
     * @return
     */
    public EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache, String draftPurpose, String dataStatus) {
        TcvatEngineModel engineModel = new TcvatEngineModel(orgId, skssqq, skssqz, taxPayerType, pageCache);
        engineModel.getCustom().put("taxorg", orgId);
        engineModel.getCustom().put("datastatus", dataStatus);
        // The tax period is the first seven characters of skssqq, the year-month prefix of a
        // yyyy-MM-dd string; a shorter string throws StringIndexOutOfBoundsException.
        engineModel.getCustom().put("taxperiod", skssqq.substring(0, 7));
        engineModel.getCustom().put("skssqq", skssqq);
        engineModel.getCustom().put("skssqz", skssqz);
        engineModel.addCustom(TAXPAYER_TYPE_KEY, taxPayerType);
        engineModel.addCustom("taxpayertype", taxPayerType);
        // The template type comes from a "draft" lookup for this org, period and purpose; the same
        // value also keys the draft query below.
        Map<String, Object> cache = TaxDeclareHelper.getTemplateType("draft", orgId, skssqq, skssqz,draftPurpose);
        engineModel.addCustom("templatetype", cache.get("templatetype"));
        // 按月或按季申报
        int diffMonth = DateUtils.getMonthDiff(DateUtils.stringToDate(skssqz), DateUtils.stringToDate(skssqq));
        // A month difference of zero, with start and end in the same month, gives "aysb"; any
        // other difference gives "ajsb".
        engineModel.addCustom("deadLine", diffMonth == 0 ? "aysb" : "ajsb");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype","id,name,number",new QFilter[]{new QFilter("issystem", "=", "1")});
        // Maps system invoice-type id to number; Collectors.toMap throws IllegalStateException if
        // two rows share an id.
        Map<String, String> invoiceTypeIdMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
        engineModel.addCustom("invoiceTypeIdMap",invoiceTypeIdMap);
        DynamicObject draftObject = StatusUtils.queryOne((String) cache.get("templatetype"), orgId, skssqq, skssqz,draftPurpose);
        // draftid and sbbid both get the id of the existing draft, or 0L when no draft matches, so
        // later steps can test for zero.
        engineModel.addCustom("draftid", null == draftObject ? 0L : draftObject.getLong("id"));
        engineModel.addCustom("sbbid", null == draftObject ? 0L : draftObject.getLong("id"));
        // Only a newly created cache is seeded with template id, org, deadline and period keys; a
        // cache passed in keeps whatever values it already holds for those keys.
        if (null == pageCache) {
            pageCache = new PageCache("");
            pageCache.put("taxPayerType",taxPayerType);
            DynamicObject dynamicObject = TemplateUtilsOld.getTemplateObjectByConfig(taxPayerType, orgId, DateUtils.stringToDate(skssqq, "yyyy-MM-dd"), DateUtils.stringToDate(skssqq, "yyyy-MM-dd"));
            pageCache.put("templateid", null != dynamicObject ? dynamicObject.getString("id") : null);
            pageCache.put("orgid", orgId);
            pageCache.put("deadLine", diffMonth == 0 ? "aysb" : "ajsb");
            pageCache.put("skssqq", skssqq);
            pageCache.put("skssqz", skssqz);
        }
        // draftpurpose and rulePurpose are written in both cases, overwriting any earlier values
        // in a caller's cache.
        pageCache.put("draftpurpose", draftPurpose);
        pageCache.put("rulePurpose", draftPurpose);

        // These two values are read back from the cache so the model and the cache hold the same
        // purpose.
        engineModel.addCustom("rulePurpose", pageCache.get("rulePurpose"));
        engineModel.addCustom("draftpurpose", pageCache.get("draftpurpose"));
        // The draft metadata depends on purpose and taxpayer type; the invoice-saving helpers
        // below read the draft purpose from it.
        engineModel.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData(pageCache.get("draftpurpose"), taxPayerType));
        // The cache is exposed both as the "customCache" custom parameter and through
        // setPageCache.
        engineModel.addCustom("customCache", pageCache);
        engineModel.setPageCache(pageCache);
        return engineModel;
    }

    /**
     * The default returns null, so callers must handle a null model when a subclass does not
     * override this.
     */
    public  TcvatEngineModel beforeExecute(DraftDynamicRowDTO draftDynamicRowDTO) {
        return null;
    }

    /**
     * The default returns null and does not run the engine.
     */
    public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        return null;
    }


    /**
     * The default returns null instead of a list of rows.
     */
    public List<DynamicRowModel> executeRuleFetch(DraftDynamicRowDTO draftDynamicRowDTO) throws Exception{
        return null;
    }

    /**
     * 一个sheet多表取数方式
     */
    public Map<String, List<Map<String, Object>>> executeRuleFetchByTable(DraftDynamicRowDTO draftDynamicRowDTO, List<String> tables, TcvatEngineModel engineModel) throws  Exception{
        // The default returns null instead of a table-to-rows map.
        return null;
    }

    /**
     * 自动计算时插入过程数据
     *
     * @param engineModel
     * @param orgId
     * @param startdate
     * @param enddate
     * @param planid
     */
    public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate, String enddate, String planid) {
    }

    public void calculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
    }

    public void afterCalculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
    }

    /**
     * 风险检查
     *
     * @param orgId
     * @param startdate
     * @param enddate
     * @param templateType
     * @param pageCache
     */
    protected void calcDraftRisk(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
        // Reads the key "draftId", with a capital I, which differs from the "draftid" custom key
        // set in buildEngineModel.
        String draftId = pageCache.get("draftId");
        String draftpurpose = pageCache.get("draftpurpose");
        // Formula values for the template and period are queried first and then passed to the
        // draft risk calculation.
        Map<String, String> dataMap = FormulaService.query(pageCache, templateType, orgId, startdate, enddate, true);
        draftService.calcDraftRiskInfoHasDraft(draftId, draftpurpose, orgId, startdate, enddate, templateType, dataMap, pageCache);
    }

    /**
     * 校验减免底稿的合理性
     * 1.减免项目底稿中本期实际抵扣额必须大于等于0
     * @param draftDto
     * @return
     */
    public StringBuilder validDeductionDraft(DraftDto draftDto) {
        // An empty builder means the draft passed; callers can test its length.
        StringBuilder descriptionBuilder = new StringBuilder();
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData(draftDto.getDraftPurpose(), draftDto.getTaxPayerType());
        // Only the "zzsybnsr" taxpayer type is checked; every other type returns an empty builder.
        if ("zzsybnsr".equals(metaData.getTaxPayerType())) {
            // 特殊处理需要减免的税种底稿
            DynamicObjectCollection draftCollect = QueryServiceHelper.query(metaData.getTaxReduction().getAccountMetaDataName(), "description,taxitem,currentamount",
                    new QFilter[]{new QFilter("sbbid", "=", draftDto.getSbbid())});
            if (null != draftCollect && draftCollect.size() > 0) {
                StringBuilder detail = new StringBuilder();
                for (DynamicObject draftObject : draftCollect) {
                    // 减除项目底稿中本期实际抵扣额必须大于等于0，金额为空也不符合条件
                    if ("2427752832120660993".equals(draftObject.getString("taxitem")) && (draftObject.getBigDecimal("currentamount") == null || draftObject.getBigDecimal("currentamount").compareTo(BigDecimal.ZERO) < 0)) {
                        String description = draftObject.getString("description");
                        // Each failing row adds "业务名称:<description>;" to the detail text.
                        detail.append(String.format(ResManager.loadKDString("业务名称:%s", "TcvatStrategy_1", "taxc-tcvat", new Object[0]), description)).append(";");
                    }
                }
                // The summary message is added only when at least one row failed, with all details
                // joined into one string.
                if (detail.length() > 0) {
                    descriptionBuilder.append(String.format(ResManager.loadKDString("减税项目底稿“本期实际抵减税额”金额必须大于等于0，此数据不符合条件:%s", "TcvatStrategy_0", "taxc-tcvat", new Object[0]), detail));
                }
            }
        }
        return descriptionBuilder;
    }

    /**
     * 自动计算或手动计算，专区包数据转换
     */
    public void changeZlbData(Map<String, String> sejszlbData, String orgId, String startdate, String enddate, String taxpayerType, String prelevyrate) {
    }

    /**
     * 查询发票类型表
     *
     * @return key:id value:number 发票类型的id或者number
     */
    public Map<String, String> getInvoiceTypeMap() {
        // Runs the same query as buildEngineModel: system invoice types keyed by id, valued by
        // number; a duplicate id makes toMap throw.
        DynamicObject[] invoiceTypeDynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype",
                "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
        Map<String, String> invoiceTypeMap = Arrays.stream(invoiceTypeDynamicObjects).collect(Collectors.toMap(o -> o.getString("id"),
                o -> o.getString("number")));
        return invoiceTypeMap;
    }

    /**
     * 计算前删除验证信息
     * 根据传入组织，起止时间删除之前验证信息；
     */
    public QFilter getDeleteCheckDataFilter(String orgId, String startdate, String enddate, String draftPurpose) {
        // orgId must be numeric, because Long.parseLong throws NumberFormatException otherwise.
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
        q1.and(new QFilter("draftpurpose", "=", draftPurpose));
        // The org and purpose conditions are joined by AND with the period condition from
        // getSkssqFiler.
        return q1.and(getSkssqFiler(startdate, enddate));
    }

    public QFilter getSkssqFiler(String startdate, String enddate) {
        // 当期: 起始日期大于等于开始日期，截止日期小于等于结束月最后一天
        Date skssqq = DateUtils.stringToDate(startdate);
        // The start bound is the exact parsed start date, inclusive.
        QFilter q2 = new QFilter("skssqq", ">=", skssqq);

        // The end bound is pushed to the last day of the end date's month, so an end date in
        // mid-month still matches records ending later that month.
        Date skssqz = DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(enddate));
        QFilter q3 = new QFilter("skssqz", "<=", skssqz);
        return q2.and(q3);
    }

    /**
     * 计算过程中报错的增值税发票相关信息入库，方便跳转
     * @param engineModel
     * @param orgId
     * @param skssqq
     * @param skssqz
     */
    public void saveRepInvoiceData(String orgId, TcvatEngineModel engineModel, Date skssqq, Date skssqz, Map<String, String> invoiceTypeMap, String entityName, Map<String, String> declareTypeMap) {
        // 未配置联动的发票增加到标记表
        Map<String, Map<String, Object>> errorMap = engineModel.getErrorMap();
        // Sized to all error entries, but only entries whose field is "invoice" become rows.
        List<DynamicObject> ruleList = new ArrayList<>(errorMap.size());
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        for (Map<String, Object> objectMap : errorMap.values()) {
            // The rule names in this set are joined with commas into the row's name.
            Set rulelist = (Set) objectMap.get("rulelist");
            // field 取 invoice 的
            if (!"invoice".equals(objectMap.get("field"))) {
                continue;
            }
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
            // Without a declare-type map the declaretype, invoicetype and invoiceorg columns stay
            // unset; with one, each entry must carry "org" and "baseinvoicetype", or toString
            // throws NullPointerException.
            if (null != declareTypeMap) {
                object.set("declaretype", declareTypeMap.get(objectMap.get("org").toString()));
                object.set("invoicetype", invoiceTypeMap.get(objectMap.get("baseinvoicetype").toString()));
                object.set("invoiceorg", objectMap.get("org"));
            }
            // The row's org is the org being calculated, while invoiceorg keeps the org the
            // invoice came from.
            object.set("org", Long.parseLong(orgId));
            object.set("skssqq", skssqq);
            object.set("skssqz", skssqz);
            object.set("ruletype", objectMap.get("type"));
            // 字段
            object.set("field", objectMap.get("field"));
            // 名称
            object.set("name", String.join(",", rulelist));
            object.set("baseinvoicetype", objectMap.get("baseinvoicetype"));
            object.set("invoicedate", objectMap.get("invoicedate"));
            object.set("goodsname", objectMap.get("goodsname"));
            object.set("goodscode", objectMap.get("goodscode"));
            object.set("invoicecode", objectMap.get("invoicecode"));
            object.set("invoiceno", objectMap.get("invoiceno"));
            object.set("taxrate", objectMap.get("taxrate"));
            object.set("amount", objectMap.get("amount"));
            object.set("taxamount", objectMap.get("taxamount"));
            object.set("total", objectMap.get("total"));
            object.set("draftpurpose", draftPurpose);
           ruleList.add(object);
        }
        // All rows go to PartitionSaveTask through the shared pool in one batch, even when the
        // list is empty.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(ruleList));
    }

    /**
     * 发票宽表没有跑入的发票数据记录到表单中
     * @param engineModel
     * @param skssqq
     * @param skssqz
     */
    public void saveInvoiceNotConfigData(TcvatEngineModel engineModel, String orgId, Set<String> entryIds, Date skssqq, Date skssqz, Map<String, String> invoiceTypeMap, String entityName, Map<String, String> declareTypeMap) {
        // 未入宽表的发票明细表
        List<Long> orglist;
        // Without an "orglist" custom value only the current org is queried; otherwise the JSON
        // array is parsed as longs and duplicates are removed.
        if (null == engineModel.getCustom().get("orglist")) {
            orglist = Collections.singletonList(Long.valueOf(orgId));
        } else {
            orglist = JSON.parseArray(engineModel.getCustom().get("orglist").toString(), Long.class).stream().distinct().collect(Collectors.toList());
        }
        // Invoices must belong to one of the orgs, be issued within the period (both ends
        // inclusive) and have status "0" or "3".
        QFilter orgFilter = new QFilter("taxorg", "in", orglist).and("issuetime", ">=", skssqq)
                .and("issuetime", "<=", skssqz).and("invoicestatus", "in", Lists.newArrayList("0", "3"));
        // 增值税发票明细
        String selectFields = "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype,items.id as entryentity.id " +
                ",items.taxrate as entryentity.taxrate,items.amount as entryentity.amount,items.tax as entryentity.taxamount1," +
                "items.goodsname as goodsname,items.goodscode as goodscode";
        // A line is kept if it has a non-empty goods code or its invoice has issue type "1"; this
        // condition is joined by AND with the org filter.
        QFilter and = new QFilter("items.goodscode", "!=", QEmptyValue.value);
        and.or(new QFilter("issuetype", "=", "1"));
        DataSet invoiceDataSet = QueryServiceHelper.queryDataSet("TcvatStrategy.sim_vatinvoice", "sim_vatinvoice",
                selectFields, new QFilter[]{orgFilter, and}, "invoicetype,items.taxrate");
        // 机动车发票
        selectFields = "id, orgid as org, issuetime as invoicedate,invoicecode,invoiceno, '961641829533496320' as baseinvoicetype, id as entryentity.id " +
                ",taxrate as entryentity.taxrate, invoiceamount as entryentity.amount,totaltax as entryentity.taxamount1," +
                "'' as goodsname, goodscode";
        // Only the org and period filter applies here; there is no goods-code or issue-type
        // condition.
        DataSet invoiceVehiclesDataSet = QueryServiceHelper.queryDataSet("TcvatStrategy.sim_vatinvoice_vehicles", "sim_vatinvoice_vehicles",
                selectFields, new QFilter[]{orgFilter}, "invoicetype");
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        // Each call consumes and closes its own DataSet, so the two result sets are saved one
        // after the other.
        getInvoiceMap(orgId, skssqq, skssqz, entityName, draftPurpose, invoiceDataSet, invoiceTypeMap, declareTypeMap, entryIds);
        getInvoiceMap(orgId, skssqq, skssqz, entityName, draftPurpose, invoiceVehiclesDataSet, invoiceTypeMap, declareTypeMap, entryIds);
    }

    /**
     * Turns each invoice line whose entry id is not in entryIds into a row of entityName and saves
     * the rows in batches; entryIds must not be null.
     */
    private void getInvoiceMap(String orgId, Date skssqq, Date skssqz, String entityName, String draftPurpose, DataSet dataSet,
                               Map<String, String> invoiceTypeMap, Map<String, String> declareTypeMap, Set<String> entryIds) {
        try {
            List<DynamicObject> list = new ArrayList<>(200);
            while (dataSet.hasNext()) {
                Row invoice = dataSet.next();
                String entryentityId = invoice.getString("entryentity.id");
                // Lines already present in entryIds are skipped, so only invoices that never
                // reached the wide table are recorded.
                if (entryIds.contains(entryentityId)) {
                    continue;
                }
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
                // As in saveRepInvoiceData, a present declare-type map requires non-null "org" and
                // "baseinvoicetype" values on each row.
                if (null != declareTypeMap) {
                    object.set("declaretype", declareTypeMap.get(invoice.get("org").toString()));
                    object.set("invoiceorg", invoice.get("org"));
                    object.set("invoicetype", invoiceTypeMap.get(invoice.get("baseinvoicetype").toString()));
                }
                object.set("org", Long.parseLong(orgId));

                object.set("skssqq", skssqq);
                object.set("skssqz", skssqz);
                object.set("baseinvoicetype", invoice.getString("baseinvoicetype"));
                // Each row stands for one invoice line, so its count is 1.
                object.set("count", 1);
                object.set("taxrate", invoice.getString("entryentity.taxrate"));
                // A null amount or tax is stored as zero, so the total below never has to add
                // null.
                object.set("amount", null == invoice.getBigDecimal("entryentity.amount") ? BigDecimal.ZERO : invoice.getBigDecimal("entryentity.amount"));
                object.set("taxamount", null == invoice.getBigDecimal("entryentity.taxamount1") ? BigDecimal.ZERO : invoice.getBigDecimal("entryentity.taxamount1"));
                // The total is amount plus tax read back from the row; for example, 100 plus 13
                // gives 113.
                object.set("total", object.getBigDecimal("amount").add(object.getBigDecimal("taxamount")));
                object.set("invoicedate", invoice.getDate("invoicedate"));
                object.set("invoicecode", invoice.get("invoicecode"));
                object.set("invoiceno", invoice.get("invoiceno"));
                object.set("goodsname", invoice.get("goodsname"));
                object.set("goodscode", invoice.get("goodscode"));
                object.set("draftpurpose", draftPurpose);
                list.add(object);
                // A full batch of 6000 rows is submitted, and the list is cleared only when submit
                // reports true.
                if (list.size() == 6000) {
                    boolean executeStatus = ThreadPoolsService.getInstance().submit(new PartitionSaveTask(list));
                    if (executeStatus) {
                        list.clear();
                    }
                }
            }
            // Rows left after the last full batch are submitted once more here.
            if (!list.isEmpty()) {
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(list));
            }
        } finally {
            // The DataSet is closed even if building or submitting rows throws, so it cannot be
            // read again afterwards.
            dataSet.close();
        }
    }

    /**
     * 查询组织在期间内已有的底稿，返回纳税人类型或期初期末与当前不一致的底稿
     *
     * @param draftPurpose 底稿用途
     * @param orgid        所属组织
     * @param startDate    开始时间
     * @param endDate      结束时间
     * @param taxpayertype 实际纳税人类型
     * @return
     */
    public List<DraftDto> getRepeadDraft(String draftPurpose, String orgid, Date startDate, Date endDate, String taxpayertype) {
        // 1.1）按底稿用途查询组织在期间内已有的底稿
        List<DraftDto> draftCollect = "nssb".equals(draftPurpose) ? tcvatDraftService.getAllNssbDraftByCondition(orgid, startDate, endDate) : tcvatDraftService.getAllSjjtDraftByCondition(orgid, startDate, endDate);
        // 1.2）筛选纳税人类型或期初期末与当前不一致的底稿
        List<DraftDto> repeadDraftList = draftCollect.stream().filter(o -> !o.getTemplateType().equals(taxpayertype)
                || o.getStartDate().compareTo(startDate) != 0 || o.getEndDate().compareTo(endDate) != 0).collect(Collectors.toList());
        // An empty list means no existing draft conflicts with the current type and period.
        return repeadDraftList;
    }

}
