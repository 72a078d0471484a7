/*
 * Marks output VAT invoice items as signed by writing records to the tcvat_output_invoice_sign
 * entity, removes those marks, and builds the result dialog for each operation. Manual signing
 * uses getSignedMap to find selected items that already have a record and drops them. It then
 * loads every item of the remaining invoices through getInvoiceAllItemMap and passes new records
 * to saveSign. Unsigning deletes records by main invoice id through saveUndo. Automatic signing
 * runs each org rule through RuleTask in getAutoSignMap and keeps only invoices whose items were
 * all hit by some rule; getAutosignFormShowParameter then drops already-signed and repeated items
 * and saves the rest grouped by the rule's product id. Saves and deletes are handed to the shared
 * thread pool as partition tasks, and the automatic path casts its task argument to
 * OuputInvoiceJzjtSignTask to report progress.
 */
package kd.taxc.tcvat.business.service.identification.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.algo.input.CollectionInput;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.RuleTask;
import kd.taxc.tcvat.business.task.PartitionDeleteTask;

import org.apache.commons.lang3.ObjectUtils;

public class OuputInvoiceJzjtSignListService {
    private static Log logger = LogFactory.getLog(OuputInvoiceJzjtSignListService.class);
    /**
     * Entity names: the invoice source queried for items, and the sign-record entity that is
     * written, read and deleted here.
     */
    private static  final String SIM_VATINVOICE = "sim_vatinvoice";
    private static  final String TCVAT_OUTPUT_INVOICE_SIGN = "tcvat_output_invoice_sign";
    private static  final String TCVAT_OUTPUT_JZJT_SIGN = "tcvat_output_jzjt_sign";
    /**
     * generateMessage picks its "sign" wording only for this exact value; any other operation
     * string gets the unsign wording.
     */
    public static  final String SIGN = "sign";
    private static  final String UNDOSIGN =  "undosign";
    /**
     * Placed between the header sentence and the list of invoice numbers in the error message.
     */
    private static  final String SEPARATOR = System.getProperty("line.separator");


    /**
     * 当前人拥有权限的企业
     */
    public List<Long> getAllPermOrgs() {
        // Asks for the taxpayer org ids the current user holds the given permission on in the
        // tcvat app. A failed call or empty data yields an empty list rather than null.
        TaxResult<List<Long>> result = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()), "tcvat", TCVAT_OUTPUT_JZJT_SIGN, "47150e89000000ac");
        if (result.isSuccess() && !ObjectUtils.isEmpty(result.getData())){
            return result.getData();
        }

        // The raw empty list is immutable, so callers must not add to what this returns.
        return Collections.EMPTY_LIST;
    }
    /**
     * 一般纳税人企业
     */
    public List<DynamicObject> getYbnsrOrgs(List<Long> permOrgs) {
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(permOrgs);
        if (result.isSuccess() && !ObjectUtils.isEmpty(result.getData())){
            // Keeps an org only if its first categoryentryentity row has taxpayertype "ybnsr";
            // orgs with no such rows are dropped. The result holds the orgid objects, not the main
            // records.
            return result.getData().stream().filter(item -> CollectionUtils.isNotEmpty(item.getDynamicObjectCollection("categoryentryentity")) ? "ybnsr".equals(item.getDynamicObjectCollection("categoryentryentity").get(0).getString("taxpayertype")) : false).map(item -> item.getDynamicObject("orgid")).collect(Collectors.toList());
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Turns each map's "name" and "id" into a combo item in input order, then moves the current
     * org's item to the front so it is shown by default.
     */
    public static List<ComboItem> getComboItems(List<Map<String, String>> orgList) {
        String orgID = String.valueOf(RequestContext.get().getOrgId());
        int index = -1;
        int orgIndex = -1;
        List<ComboItem> combos = new ArrayList<>(orgList.size());
        for (Map<String, String> map : orgList) {
            ++index;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(map.get("name")));
            item.setValue(map.get("id"));
            combos.add(item);
            if (orgID.equals(item.getValue())) { //默认选择当前组织
                orgIndex = index;
            }
        }
        // Index 0 means the current org is already first, and -1 means it is absent; both leave
        // the order unchanged. Example: ids [7,3,9] with current org 9 gives orgIndex 2 and the
        // swap yields [9,3,7].
        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }
        return combos;
    }

    /**
     * 获取已标识的发票信息
     * @Param: List<Long> subInvoiceList：发票明细id
     * @return: Map<Long, String> Map<Long, String>：key:发票明细id，value:发票号码
     */
    public Map<Long, String> getSignedMap(List<Long> subInvoiceList) {
        // Returns an immutable empty map; every caller here only reads it.
        if (CollectionUtils.isEmpty(subInvoiceList)){
            return Collections.EMPTY_MAP;
        }
        final String[] FIELDS = {"subinvoiceid"};
        final DataType[] DATATYPES = {DataType.LongType};
        RowMeta rowMeta = RowMetaFactory.createRowMeta(FIELDS, DATATYPES);

        // The list is synchronized because the parallel stream adds from several threads. Row
        // order does not matter, since the rows are only joined.
        Collection<Object[]>  coll =  Collections.synchronizedList(new ArrayList<>(subInvoiceList.size()));
        subInvoiceList.parallelStream().forEach(id -> {
            coll.add(new Object[]{id});
        });
        CollectionInput inputs = new CollectionInput(rowMeta, coll);

        Map<Long, String> signedMap = new HashMap<>(subInvoiceList.size());

        // Builds an in-memory one-column DataSet of the requested item ids, closed by
        // try-with-resources together with the nested sets.
        try (DataSet subInvoiceListDataSet = Algo.create(OuputInvoiceJzjtSignListService.class.getName()).createDataSet(new Input[]{inputs})) {
            // Only records with jzjtsign "1" count as signed, matching the value saveSign writes.
            // All such records are loaded and then joined in memory with the requested ids.
            QFilter qFilter = new QFilter("jzjtsign", "=", "1" );
            try (DataSet jzjtDataSet = QueryServiceHelper.queryDataSet(OuputInvoiceJzjtSignListService.class.getName(), TCVAT_OUTPUT_INVOICE_SIGN,
                    "subinvoiceid, invoiceno", new QFilter[]{qFilter}, null)) {
                if (jzjtDataSet.isEmpty()){
                    return Collections.EMPTY_MAP;
                }
                // The inner join keeps only requested ids that have a sign record. Example: ids
                // [10,11] with a record for 11 only gives {11: its invoice number}. If several
                // records share an id, the last row read wins in the map.
                try (DataSet dataSet = subInvoiceListDataSet.join(jzjtDataSet, JoinType.INNER).on("subinvoiceid", "subinvoiceid")
                        .select(new String[]{"subinvoiceid", "invoiceno"}).finish()) {
                    if (dataSet.isEmpty()){
                        return Collections.EMPTY_MAP;
                    }
                    while (dataSet.hasNext()) {
                        Row row = dataSet.next();
                        signedMap.put(row.getLong("subinvoiceid"), row.getString("invoiceno"));
                    }
                }
            }
        }
        return signedMap;
    }

    /**
     * 获取提示信息
     * @Param: map of subinvoiceid and maininvoiceid：发票明细id，发票id
     * @return: FormShowParameter：提示信息
     */
    public FormShowParameter getSignFormShowParameter(Map<Long, Long> invoiceidMap, DynamicObject jzjtproduct) {
        logger.info("===OuputInvoiceJzjtSignListService:getSignFormShowParameter===starttime:"+System.currentTimeMillis());
        if (ObjectUtils.isEmpty(invoiceidMap)) {
            return null;
        }
        //已标识的id集合
        Map<Long, String> signedMap = getSignedMap(new ArrayList<>(invoiceidMap.keySet()));
        //总的主表条数
        int allCount = (int)invoiceidMap.values().stream().distinct().count();

        //剔除已标识的
        invoiceidMap.keySet().removeIf(id -> signedMap.containsKey(id));

        // A missing product is stored as id 0.
        Long jzjtProductId = ObjectUtils.isEmpty(jzjtproduct) ? 0l : jzjtproduct.getLong("id");
        //保存
        saveSign(getInvoiceAllItemMap(new ArrayList<>(invoiceidMap.values())), jzjtProductId);

        FormShowParameter formShowParameter = null;
        // Returns null when no selected item was already signed, so no dialog is shown. Failures
        // are counted by distinct invoice number. Example: 3 invoices, with two signed items both
        // on invoice X, gives success 2 and fail 1.
        if(signedMap.size() > 0){
            //失败
            List<String> invoicenoList = signedMap.values().stream().distinct().collect(Collectors.toList());
            int failCount = invoicenoList.size();
            formShowParameter = generateMessage(SIGN, allCount-failCount, failCount, invoicenoList);
        }
        logger.info("===OuputInvoiceJzjtSignListService:getSignFormShowParameter===endtime:"+System.currentTimeMillis());
        return formShowParameter;
    }

    /**
     * 保存
     * @Param: map of subinvoiceid and item of invoice
     */
    public void  saveSign (Map<Long, DynamicObject> signMap, Long jzjtproduct) {
        // Builds one record per invoice-item row; "items.id" and "items.tax" are the item's own
        // columns, and "id" is the main invoice.
        List<DynamicObject> resultList = new ArrayList<>(1000);
        for (DynamicObject dynamicObject : signMap.values()) {
            DynamicObject result = BusinessDataServiceHelper.newDynamicObject(TCVAT_OUTPUT_INVOICE_SIGN);
            result.set("subinvoiceid", dynamicObject.get("items.id"));
            result.set("maininvoiceid", dynamicObject.get("id"));
            result.set("invoiceno", dynamicObject.get("invoiceno"));
            // The "1" flag is what getSignedMap filters on, so these items will count as signed
            // later.
            result.set("jzjtsign", "1");
            result.set("signedtax", dynamicObject.get("items.tax"));
            result.set("signtime", new Date());
            result.set("jzjtproduct", jzjtproduct);
            result.set("operator", RequestContext.get().getCurrUserId());

            resultList.add(result);
        }
        // All records go to the pool as one PartitionSaveTask, even when the map is empty.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(resultList));
    }

    /**
     * 保存，自动标识时
     * @Param: map of jzjtproductid， subinvoiceid and item of invoice
     */
    public void  saveSign (Map<Long, Map<Long, DynamicObject>> signMap) {
        // The outer map key is the rule's product id, and each item's record takes that key.
        // Unlike the manual overload, nothing is submitted when there are no records.
        List<DynamicObject> resultList = new ArrayList<>(16);
        signMap.entrySet().stream().forEach(entry -> {
            for (DynamicObject dynamicObject : entry.getValue().values()) {
                DynamicObject result = BusinessDataServiceHelper.newDynamicObject(TCVAT_OUTPUT_INVOICE_SIGN);
                result.set("subinvoiceid", dynamicObject.get("items.id"));
                result.set("maininvoiceid", dynamicObject.get("id"));
                result.set("invoiceno", dynamicObject.get("invoiceno"));
                result.set("jzjtsign", "1");
                result.set("signedtax", dynamicObject.get("items.tax"));
                result.set("signtime", new Date());
                result.set("jzjtproduct", entry.getKey());
                result.set("operator", RequestContext.get().getCurrUserId());

                resultList.add(result);
            }
        });
        if (resultList.size() > 0) {
            ThreadPoolsService.getInstance().submitAsync(new PartitionSaveTask(resultList));
        }
    }

    /**
     * 取消标识并获取提示信息
     * @Param: map of subinvoiceid and maininvoiceid：发票明细id，发票id
     * @return: FormShowParameter：提示信息
     */
    public FormShowParameter getUndosignFormShowParameter(Map<Long, Long> invoiceidMap) {
        logger.info("===OuputInvoiceJzjtSignListService:getUndosignFormShowParameter===starttime:"+System.currentTimeMillis());
        if (ObjectUtils.isEmpty(invoiceidMap)) {
            return null;
        }
        /*
         ====================================
         ==判断说明，取消标识时按照主表id进行。
         *==删除时，主表明细都需要。
         *==统计时，按主表统计;
           ====================================
         */
        //已标识的id集合,List<Long> subInvoiceList：发票明细的id；
        Map<Long, String> signedMap = getSignedMap(new ArrayList<>(invoiceidMap.keySet()));
        //总的主表条数
        List<Long> maininvoiceidList = invoiceidMap.values().stream().distinct().collect(Collectors.toList());
        int allCount = maininvoiceidList.size();
        //剔除已标识的，剩余为未标识的
        invoiceidMap.keySet().removeIf(id -> signedMap.containsKey(id));

        //删除
        saveUndo(maininvoiceidList);

        FormShowParameter formShowParameter = null;
        // Any selected item without a record is reported. failCount is the number of distinct
        // invoices holding such items, and their invoice numbers are queried by item id. Example:
        // items over invoices A and B, with one item of B unsigned, gives success 1 and fail 1.
        if(invoiceidMap.size() > 0){
            //失败
            int failCount = (int)invoiceidMap.values().stream().distinct().count();
            DynamicObjectCollection unsignedCollection = QueryServiceHelper.query(SIM_VATINVOICE, "invoiceno",
                    new QFilter[]{new QFilter("items.id", "in", invoiceidMap.keySet())});
            List<String>  unsignednoList = unsignedCollection.stream().map(p -> p.getString("invoiceno")).distinct().collect(Collectors.toList());

            formShowParameter = generateMessage(UNDOSIGN, allCount-failCount, failCount, unsignednoList);
        }
        logger.info("===OuputInvoiceJzjtSignListService:getUndosignFormShowParameter===endtime:"+System.currentTimeMillis());
        return formShowParameter;
    }


    /**
     * 删除标识
     * @Param: List<Long> undoList：undoList of maininvoiceid
     */
    public void saveUndo (List<Long > undoList) {
        // Deletes every sign record whose maininvoiceid is in the list, through a pooled
        // PartitionDeleteTask.
        ThreadPoolsService.getInstance().submit(new PartitionDeleteTask(TCVAT_OUTPUT_INVOICE_SIGN, "maininvoiceid", undoList));
    }

    /**
     * 获取提示信息
     * @Param: Long org1, Date startdate, Date enddate, AbstractTask：任务用于反馈进度
     * @return: Map<String, Object> allmatchCount, failinvoice
     */
    public Map<String, Object> getAutosignFormShowParameter(Long org1, Date startdate, Date enddate, AbstractTask task) {
        long starttime = System.currentTimeMillis();
        logger.info("===OuputInvoiceJzjtSignListService:getAutosignFormShowParameter===starttime:"+starttime);
        Map<String, Object> resultMap = new HashMap<>(8);
        // A missing org or date returns an empty map, so callers get no "allmatchCount" or
        // "failinvoice" keys.
        if (ObjectUtils.anyNull(org1, startdate, enddate)) {
            return resultMap;
        }
        //已标识过的发票号
        Set<String> failInvoicenoSet = new HashSet<>(256);
        //满足规则条件的发票【key:jzjtproductid  value: list of items】
        Map<Long, List<DynamicObject>> invoiceMap = getAutoSignMap(org1, startdate, enddate, task);

        //重复的发票明细id,【多条规则拉下来的可能重复】
        Map<Long, DynamicObject> doneMap = new HashMap<>();

        // Progress starts at 55 and moves two steps per product id, each step being 20/size in
        // integer division. Example: 3 product ids give a step of 6, so progress goes from 55 to
        // 91. More than 20 product ids give a step of 0.
        int size = invoiceMap.size() == 0 ? 1 : invoiceMap.size();
        int stepSize = 20/size;
        int process = 55;
        //总比数
        int allmatchCount = 0;
        //要保存的所有数据
        Map<Long, Map<Long, DynamicObject>> allSaveMap = new HashMap<>(16);
        // Each entry is one product id with its hit rows. HashMap iteration order decides which
        // product claims an item that several products hit.
        for (Map.Entry<Long, List<DynamicObject>> entry : invoiceMap.entrySet()) {
            //本条规则获取的发票：subinvoiceid and item of invoice
            Map<Long, DynamicObject> invoiceidMap = entry.getValue().stream().collect(Collectors.toMap(k -> k.getLong("items.id"),  v -> v, (m, n) -> m));
            //剔除已经做过的
            invoiceidMap.keySet().removeIf(id -> doneMap.containsKey(id));
            //查询已标识的发票
            Map<Long, String> signedMap = getSignedMap(new ArrayList<>(invoiceidMap.keySet()));

            ((OuputInvoiceJzjtSignTask)task).customFeedbackProgress(process+=stepSize, null, null);

            //比数
            allmatchCount +=invoiceidMap.size();
            //失败发票
            failInvoicenoSet.addAll(signedMap.values());
            //满足条件的发票,subinvoiceid and item of invoice
            invoiceidMap.keySet().removeIf(id -> signedMap.containsKey(id));
            //要保存的所有数据
            allSaveMap.put(entry.getKey(), invoiceidMap);

            ((OuputInvoiceJzjtSignTask)task).customFeedbackProgress(process+=stepSize, null, null);

            //记录已处理的发票明细
            doneMap.putAll(invoiceidMap);
        }

        //保存
        saveSign(allSaveMap);

        resultMap.put("allmatchCount", allmatchCount);
        resultMap.put("failinvoice", failInvoicenoSet);
        logger.info("===OuputInvoiceJzjtSignListService:getAutosignFormShowParameter===endtime:"+(System.currentTimeMillis()-starttime));
        return resultMap;
    }

    /**
     * 获取规则引擎发票
     * @Param: Long org1, Date startdate, Date enddate, AbstractTask：组织，日期，
     * @return: Map<Long, List<DynamicObject>>：Map<jzjtproductid, List<subinvoiceitem>>
     */
    public Map<Long, List<DynamicObject>>  getAutoSignMap(Long org1, Date startdate, Date enddate, AbstractTask task) {
        // Progress for this phase starts at 5 and moves by 25/size per rule, then by two fixed
        // steps of 5. Example: 4 rules give a step of 6, so progress reaches 29, then 34 and 39.
        Map<RuleTypeEnum, List<DynamicObject>> orgRules = RuleUtils.getJxdkOrgRules(RuleTypeEnum.XXXM, org1, Boolean.FALSE);
        final List<DynamicObject> rules = orgRules.get(RuleTypeEnum.XXXM);

        Map<Long, List<DynamicObject>>  ruleJzjtProductAndInvoiceMap = new HashMap<>();
        final int size = rules.size() == 0 ? 1 : rules.size();
        int stepSize = 25/size;
        int process = 5;


        QFilter orgFilter = new QFilter("taxorg", "=", org1);
        // Invoices with status "0" or "3" that were issued within the date range, with both ends
        // inclusive, are passed to every rule.
        QFilter statusFilter = new QFilter("invoicestatus", "in", Arrays.asList("0", "3") );
        QFilter dateFilter = new QFilter("issuetime", ">=", startdate).and("issuetime", "<=", enddate );
        final QFilter[] defaultFilter = {orgFilter, statusFilter, dateFilter};

        for (DynamicObject rule : rules) {
            DynamicObjectCollection settings = rule.getDynamicObjectCollection("entryentity");
            // Each rule runs as a pooled RuleTask, but its futures are awaited before the next
            // rule starts, so rules complete one after another.
            RuleTask ruleTask = new RuleTask(org1, startdate, enddate, rule, settings, "", defaultFilter);
            List<Future<Object>> Futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleTask);
            List<DynamicObject> futureList = getFutureList(Futures);

            // Rules without a jzjtcp product share key 0, and rules with the same product merge
            // their hit rows into one list.
            Long jzjtproduct = ObjectUtils.isEmpty(rule.getDynamicObject("jzjtcp")) ? 0L : rule.getDynamicObject("jzjtcp").getLong("id");
            if(!ruleJzjtProductAndInvoiceMap.containsKey(jzjtproduct)) {
                ruleJzjtProductAndInvoiceMap.put(jzjtproduct, new ArrayList<>());
            }
            List<DynamicObject> list = ruleJzjtProductAndInvoiceMap.get(jzjtproduct);
            list.addAll(futureList);

            ((OuputInvoiceJzjtSignTask)task).customFeedbackProgress(process+=stepSize, null, null);
        }

        //找出有明细未被规则命中的发票
        stepSize = 5;
        Set<Long> remainInvoiceMainidList = new HashSet<>(16);
        // One row (itemid, mainid) is made for every hit row across all products. Duplicates are
        // allowed, since only null matches matter below.
        RowMeta rowMeta = RowMetaFactory.createRowMeta(new String[]{ "itemid", "mainid" },
                new DataType[]{ DataType.LongType, DataType.LongType});
        Collection<Object[]> coll =  new ArrayList<>(16);
        ruleJzjtProductAndInvoiceMap.values().stream().forEach(invoices -> {
            invoices.stream().forEach(k -> {
                coll.add(new Object[]{k.getLong("items.id"), k.getLong("id")});
            });
        });
        CollectionInput inputs = new CollectionInput(rowMeta, coll);
        try (DataSet ruleInvoiceidDataSet = Algo.create(getClass().getName()).createDataSet(new Input[]{inputs})) {

            // The hit rows appear on both sides of the joins below, so a copy feeds the first join
            // and the original feeds the left join.
            try (DataSet ruleInvoiceidDataSetCopy =  ruleInvoiceidDataSet.copy()) {
                // Loads every item of the org's invoices in the date range, without the status
                // filter.
                try (DataSet invoiceMainAllDataSet = QueryServiceHelper.queryDataSet(getClass().getName(),
                        SIM_VATINVOICE, "id, items.id as detailid", new QFilter[]{orgFilter, dateFilter}, null)) {
                    // Pairs hit rows with all items of the same invoice, giving every item id of
                    // each invoice that had at least one hit.
                    try (DataSet invoiceMainDataSet = ruleInvoiceidDataSetCopy.join(invoiceMainAllDataSet).on("mainid", "id")
                            .select(new String[]{"mainid"}, new String[]{"id", "detailid"}).finish()) {
                        // An item with no matching hit row gets a null itemid, so its invoice is
                        // recorded. Example: invoice 100 has items 1 and 2 and rules hit only item
                        // 1, so item 2 is null and invoice 100 is removed.
                        try (DataSet  remainInvoiceMainid = invoiceMainDataSet.leftJoin(ruleInvoiceidDataSet).on( "detailid", "itemid")
                                .select(new String[]{"id", "detailid"}, new String[]{ "itemid"})
                                .finish().filter("itemid is null")) {
                            while (remainInvoiceMainid.hasNext()) {
                                remainInvoiceMainidList.add(remainInvoiceMainid.next().getLong("id"));
                            }
                        }
                    }
                }
            }
        }
        ((OuputInvoiceJzjtSignTask)task).customFeedbackProgress(process+=stepSize, null, null);

        //逐条去除明细未全部命中规则的发票
        ruleJzjtProductAndInvoiceMap.entrySet().stream().forEach(entry -> {
            List<DynamicObject> value = entry.getValue();
            List<DynamicObject> collect = value.stream().filter(o -> remainInvoiceMainidList.contains(o.getLong("id"))).collect(Collectors.toList());
            value.removeAll(collect);
        });
        ((OuputInvoiceJzjtSignTask)task).customFeedbackProgress(process+=stepSize, null, null);

        return ruleJzjtProductAndInvoiceMap;
    }

    /**
     * Merges the results of all futures, assuming each future's result is a collection of
     * DynamicObject rows. If any future fails, the error is logged and only the rows gathered
     * before it are returned.
     */
    private List<DynamicObject> getFutureList(List<Future<Object>> futures) {
        List<DynamicObject> list = new ArrayList<>();
        try {
            for (Future<Object> future : futures) {
                list.addAll((Collection<DynamicObject>) future.get());
            }
        } catch (Exception e) {
            logger.error("RuleTask getFutureList error " + e);
        }
        return list;
    }

    /**
     * 获取提示信息
     * @Param:  String operation,int sucessCount, int failCount, List<String> signedInvoicenos
     * @return: FormShowParameter
     */
    public FormShowParameter generateMessage( String operation, int sucessCount, int failCount, List<String> signedInvoicenos) {

        StringBuilder title = new StringBuilder();
        // Builds a localized "success N, fail M" heading from the two counts.
        title.append(ResManager.loadKDString("成功","OuputInvoiceJzjtSignListService_0", "taxc-tcvat", new Object[0]))
                .append(sucessCount)
                .append(ResManager.loadKDString("条，失败","OuputInvoiceJzjtSignListService_1", "taxc-tcvat", new Object[0]))
                .append(failCount)
                .append(ResManager.loadKDString("条","OuputInvoiceJzjtSignListService_2", "taxc-tcvat", new Object[0]));

        StringBuilder errorMsg = new StringBuilder();
        // The sign branch says the listed invoices were already signed; the other branch says they
        // were not signed. Numbers are joined with commas, and a trailing comma comes before the
        // closing sentence.
        if (SIGN.equals(operation)){
            errorMsg.append(ResManager.loadKDString("只有未标识的数据才能标识。","OuputInvoiceJzjtSignListService_3",  "taxc-tcvat", new Object[0])).append(SEPARATOR);
            signedInvoicenos.stream().forEach(no -> {
                errorMsg.append(no).append(",");
            });
            errorMsg.append(ResManager.loadKDString("发票已标识，操作失败。","OuputInvoiceJzjtSignListService_4",  "taxc-tcvat", new Object[0]));
        } else {
            errorMsg.append(ResManager.loadKDString("已标识的数据才能取消标识。","OuputInvoiceJzjtSignListService_5",  "taxc-tcvat", new Object[0])).append(SEPARATOR);
            signedInvoicenos.stream().forEach(no -> {
                errorMsg.append(no).append(",");
            });
            errorMsg.append(ResManager.loadKDString("发票未标识，操作失败。","OuputInvoiceJzjtSignListService_6",  "taxc-tcvat", new Object[0]));
        }

        // Opens the platform's operation-result form as a modal dialog, passing the heading and
        // message as custom parameters "title" and "errorMsg".
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(true);
        parameters.setCaption(ResManager.loadKDString("提示信息","OuputInvoiceJzjtSignListService_7", "taxc-tcvat", new Object[0]));
        parameters.setCustomParam("operateName", "");
        parameters.setCustomParam("title", title.toString());
        parameters.setCustomParam("errorMsg", errorMsg.toString());
        return parameters;
    }

    public  Map<Long, DynamicObject> getInvoiceAllItemMap(List  maininvoiceidList) {
        // Selecting item fields returns one row per item, each also carrying its invoice id and
        // number.
        DynamicObjectCollection result = QueryServiceHelper.query(SIM_VATINVOICE, "id, invoiceno, items, items.id, items.tax",
                new QFilter[]{new QFilter("id", "in", maininvoiceidList)});
        // Keyed by item id, and the first row wins on a duplicate. The map holds all items of each
        // listed invoice, which saveSign turns into records.
        Map<Long, DynamicObject> subInvoiceAllItemMap = result.stream().collect(Collectors.toMap(k -> k.getLong("items.id"),  v -> v, (m, n) -> m));
        return subInvoiceAllItemMap;
    }


}
