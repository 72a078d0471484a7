/*
 * Backfills the sbbid field on old general-taxpayer VAT draft data so each row points at its draft
 * main record. The upgrade entry point queries two sets of draft mains, the ordinary ones and the
 * sjjt ones, and runs the same pass over each, passing the purpose name and the version string as
 * flag. Each pass maps org#period to a draft main id, stamps sbbid and a row number on each
 * summary entity, and records the serial numbers it stamped per sbbid. It then pushes that sbbid
 * onto the detail tables by raw SQL keyed on those serial numbers. Summary updates must run before
 * detail updates, because the detail step reads only what the summary step recorded.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.PartitionUpdateTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.constant.DraftConstant;

/**
 *    一般纳税人老草稿数据变为新版
 */
public class YbnsrDraftUpgradeService extends AbstractUpgradeFormPlugin {

    private static Log LOGGER = LogFactory.getLog(YbnsrDraftUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result is marked successful up front and nothing below changes it, so failures
        // logged in updateDetailSbbid do not fail the upgrade; an exception thrown elsewhere
        // propagates instead.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);

        // 查出来老的增值税草稿
        DynamicObjectCollection draftMainCollection = QueryServiceHelper.query(
                "tctb_draft_main",
                "id,org,startdate,enddate",
                new QFilter[]{
                        new QFilter("templatetype", QCP.equals, "draft_zzsybnsr"),
                        new QFilter("stepsummary", QCP.equals, "0")
                }
        );
        // ver is passed through as the flag: only the value "1" makes updateSbbid restamp every
        // matched row, and any other version stamps only rows whose row number is still blank.
        extracted(draftMainCollection,"nssb",ver);

        // 老数据处理，将草稿报告的sbbid补上
        // 查出来老的增值税草稿
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("templatetype", QCP.equals, "draft_zzsybnsr_sjjt"));
        list.add(new QFilter("draftpurpose", QCP.equals, "sjjt"));
        list.add(new QFilter("stepsummary", QCP.equals, "0"));
        // The sjjt mains live in a different entity whose period fields are aliased to startdate
        // and enddate, so extracted can read both collections the same way.
        DynamicObjectCollection sjjtDraftMainCollection = QueryServiceHelper.query(
                "tpo_declare_main_tsd",
                "id,org,skssqq as startdate,skssqz as enddate",
                list.toArray(new QFilter[]{})
        );
        extracted(sjjtDraftMainCollection,"sjjt",ver);
        return result;
    }

    /**
     * Runs one full backfill for a draft purpose (nssb or sjjt). Draft mains are expanded into an
     * org#period lookup and every summary entity is stamped through updateSbbid. Policy
     * confirmation rows are stamped inline because their org and period fields are named orgid and
     * reportperiod. Last, the detail tables of each summary are updated from the serial numbers
     * recorded in draftSbbidToSerialnoMap.
     */
    private void extracted(DynamicObjectCollection draftMainCollection, String draftpurpose,String flag){

        //1、获取底稿主表
        Map<String, String> draftMainMap = new HashMap<>(draftMainCollection.size());
        // The key is the org value plus each period string PeriodService returns for the draft's
        // range; when two drafts cover the same org and period, the one read later overwrites the
        // earlier id.
        for (DynamicObject dynamicObject : draftMainCollection) {
            Date startdate = dynamicObject.getDate("startdate");
            Date enddate = dynamicObject.getDate("enddate");
            //以startdate和enddate的数据生成对应期间的获取底稿主表sbbid与之对应
            List<String> periodList = PeriodService.getPeriodList(startdate, enddate);
            for (String period : periodList) {
                draftMainMap.put(dynamicObject.getString("org") + "#" + period, dynamicObject.getString("id"));
            }
        }

        // The metadata for this purpose supplies every summary and detail entity name used below,
        // so nothing here hard-codes a table.
        DraftMetaDataDTO nssbdraft = DraftMetaDataDTO.getMetaData(draftpurpose,"zzsybnsr");
        /** 存放之前没有sbbid的其他附表的serialno*/
        Map<String, Map<Long, List<String>>> draftSbbidToSerialnoMap = new HashMap<>(1024);

        //  更新各个附表的sbbid
        //  1、更新收入子表主表的sbbid
        String accountMetaDataName = nssbdraft.getIncome().getAccountMetaDataName();
        //更新收入
        String fieldName = "org,taxperiod,sbbid,serialno,ewblxh";
        // The field list must include sbbid and the row-number field, and serialno when detail
        // tables are to follow; rows loaded without serialno record no serial numbers.
        updateSbbid(accountMetaDataName,fieldName, "org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);
        String jmxmMetaDataName = nssbdraft.getIncome().getDetailMetaDataNameMap().get("tcvat_taxdeduce_sum");
        // This summary is stamped too, but no detail update below reads the serial numbers
        // recorded for it.
        updateSbbid(jmxmMetaDataName,fieldName, "org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);

        //更新扣除拆分
        String deductionSplit = nssbdraft.getDeductionSplit().getAccountMetaDataName();
        String Stringname = "org,taxperiod,sbbid,serialno,ewblxh";
        updateSbbid(deductionSplit, Stringname,"org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);

        //更新发票
        String deduction = nssbdraft.getDeduction().getAccountMetaDataName();
        updateSbbid(deduction, Stringname,"org", "taxperiod", draftMainMap,flag,draftSbbidToSerialnoMap);

        //更新转出
        String diff = nssbdraft.getDiff().getAccountMetaDataName();
        updateSbbid(diff, Stringname,"org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);

        String addDeduction = nssbdraft.getAddDeduction().getAccountMetaDataName();
        // Only this call leaves serialno out of the loaded fields, and no detail update below
        // reads this entity's entry.
        updateSbbid(addDeduction, "org,taxperiod,sbbid,ewblxh","org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);
        String diffDeduct = nssbdraft.getDiffDeduct().getAccountMetaDataName();
        updateSbbid(diffDeduct, Stringname, "org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);
        //更新销项暂依3%
        String waitDeduction = nssbdraft.getWaitDeduction().getAccountMetaDataName();
        updateSbbid(waitDeduction, Stringname, "org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);
        //更新税额抵减
        String taxReduction = nssbdraft.getTaxReduction().getAccountMetaDataName();
        updateSbbid(taxReduction, Stringname, "org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);
        //更新差额征税
        String rollOut = nssbdraft.getRollOut().getAccountMetaDataName();
        updateSbbid(rollOut, Stringname, "org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);
        //更新预缴
        String perpre = nssbdraft.getPerpre().getAccountMetaDataName();
        updateSbbid(perpre, Stringname, "org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);
        //更新即征即退进项税额
        String jzjtjxse = nssbdraft.getJzjtjxse().getAccountMetaDataName();
        updateSbbid(jzjtjxse, Stringname, "org", "taxperiod",draftMainMap,flag,draftSbbidToSerialnoMap);
        //更新政策确认

        String policyConfirm = nssbdraft.getPolicyConfirm().getAccountMetaDataName();
        // Unlike updateSbbid, which loads every row with org and period set, this loads only rows
        // whose sbbid is still empty.
        DynamicObject[] deductionSplitArray = BusinessDataServiceHelper.load(
                policyConfirm, "orgid,reportperiod,sbbid",
                new QFilter[]{new QFilter("orgid", QCP.not_equals, QEmptyValue.value),
                        new QFilter("reportperiod", QCP.not_equals, QEmptyValue.value),
                        new QFilter("sbbid", QCP.equals, QEmptyValue.value)}
        );



        // The grouping only changes visit order, since each row is looked up on its own. A row
        // whose org#period has no draft main gets sbbid set to null, and every loaded row is
        // handed to the update task either way.
        Map<String, List<DynamicObject>> collect1 = Stream.of(deductionSplitArray)
                .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("orgid") + "#" + dynamicObject.getString("reportperiod")));
        for (Map.Entry<String, List<DynamicObject>> entry : collect1.entrySet()) {
            for (int i = 0; i < entry.getValue().size(); i++) {
                DynamicObject dynamicObject = entry.getValue().get(i);
                DynamicObject orgObject = dynamicObject.getDynamicObject("orgid");
                String orgid = null == orgObject ? "" : orgObject.getString("id");
                // The first seven characters of reportperiod must equal the period strings used as
                // map keys; a value shorter than seven characters throws.
                String reportperiod = dynamicObject.getString("reportperiod").substring(0, 7);
                String sbbid = draftMainMap.get(orgid + "#" + reportperiod);
                dynamicObject.set("sbbid", sbbid);
            }
        }
        // 处理完之后使用工作线程更新
        ThreadPoolsService.getInstance().submit(new PartitionUpdateTask(Arrays.asList(deductionSplitArray)));


        // From here each call pairs the summary entity whose recorded serial numbers are used with
        // the detail entity whose table receives fsbbid.
        Map<String, String> detailMetaDataNameMap = nssbdraft.getIncome().getDetailMetaDataNameMap();
        //更新收入发票子表
        updateDetailSbbid(accountMetaDataName, detailMetaDataNameMap.get("tcvat_income_invoice"), draftSbbidToSerialnoMap);
        //更新收入账簿明细
        updateDetailSbbid(accountMetaDataName, detailMetaDataNameMap.get("tcvat_accdetail_income"), draftSbbidToSerialnoMap);

        // --发票--
        Map<String, String> deductionDetailMetaDataNameMap = nssbdraft.getDeduction().getDetailMetaDataNameMap();
        // Several invoice detail tables share the deduction summary's serial numbers, so matching
        // serial numbers in each get the same sbbid.
        updateDetailSbbid(deduction,deductionDetailMetaDataNameMap.get(DraftConstant.YBNSR_DEDUCTION_DETAIL), draftSbbidToSerialnoMap);
        updateDetailSbbid(deduction,deductionDetailMetaDataNameMap.get(DraftConstant.YBNSR_DEDUCTION_CUSTOM_DETAIL), draftSbbidToSerialnoMap);
        updateDetailSbbid(deduction,deductionDetailMetaDataNameMap.get(DraftConstant.YBNSR_DEDUCT_INPUT_AUTH_DETAIL), draftSbbidToSerialnoMap);

        //更新销项暂依3%明细
        Map<String, String> WaitDeductionDetailMetaDataNameMap = nssbdraft.getWaitDeduction().getDetailMetaDataNameMap();
        updateDetailSbbid(waitDeduction,WaitDeductionDetailMetaDataNameMap.get("tcvat_wait_deduction_det"), draftSbbidToSerialnoMap);

        //更新转出明细
        Map<String, String> diffDetail = nssbdraft.getDiff().getDetailMetaDataNameMap();
        updateDetailSbbid(diff,diffDetail.get("tcvat_accdetail_diff"), draftSbbidToSerialnoMap);

        //更新税额抵减
        Map<String,String> taxReductionDetailMetaDataNameMap= nssbdraft.getTaxReduction().getDetailMetaDataNameMap();
        updateDetailSbbid(taxReduction,taxReductionDetailMetaDataNameMap.get("tcvat_taxreduce_detail"),draftSbbidToSerialnoMap);

        //更新差额征税明细
        Map<String,String> rolloutDetailMetaDataNameMap= nssbdraft.getRollOut().getDetailMetaDataNameMap();
        updateDetailSbbid(rollOut,rolloutDetailMetaDataNameMap.get("tcvat_accdetail_rollout"),draftSbbidToSerialnoMap);

        //更新预缴明细
        Map<String,String> perpreDetailMetaDataNameMap= nssbdraft.getPerpre().getDetailMetaDataNameMap();
        updateDetailSbbid(perpre,perpreDetailMetaDataNameMap.get("tcvat_accdetail_perpre"),draftSbbidToSerialnoMap);

        //即征即退进项税额明细
        Map<String,String> jzjtDetailMetaDataNameMap= nssbdraft.getJzjtjxse().getDetailMetaDataNameMap();
        updateDetailSbbid(jzjtjxse,jzjtDetailMetaDataNameMap.	get(DraftConstant.YBNSR_JZJT_JXSE_ACCDETAIL),draftSbbidToSerialnoMap);

        //更新抵扣明细
        updateDetailSbbid(deduction,deductionDetailMetaDataNameMap.get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL), draftSbbidToSerialnoMap);


    }
    /**
     * Defaults the row-number field to ewblxh; every caller in this class uses this overload.
     */
    private void updateSbbid(String deductionSplit, String selectProperties,String org, String taxperiod,Map<String, String> draftMainMap,String flag,Map<String, Map<Long, List<String>>> draftSbbidToSerialnoMap){
        updateSbbid(deductionSplit, selectProperties, org, taxperiod, "ewblxh", draftMainMap, flag, draftSbbidToSerialnoMap);
    }

    /**
     * Loads every row of the summary entity with org and period set and groups them by org#period.
     * Each row whose period maps to a draft main gets sbbid, and ewblxh set to its 1-based
     * position in its group. Each stamped serialno is added to a per-sbbid list, stored under the
     * entity name in draftSbbidToSerialnoMap, replacing any earlier entry. Example: three rows for
     * one org and period mapped to draft 101 get row numbers 1, 2, 3, and their three serial
     * numbers land under key 101.
     */
    private void updateSbbid(String deductionSplit, String selectProperties,String org, String taxperiod,String ewblxh,Map<String, String> draftMainMap,String flag,Map<String, Map<Long, List<String>>> draftSbbidToSerialnoMap){
        Map<Long, List<String>> sbbidToserialnoMap = new HashMap<>();
        DynamicObject[] deductionSplitArray = null;
        // With flag "1" every matched row is renumbered, overwriting any row number it already
        // had.
        if("1".equals(flag)){
            deductionSplitArray = BusinessDataServiceHelper.load(
                    deductionSplit, "id,"+selectProperties,
                    new QFilter[]{new QFilter(org, QCP.not_equals, QEmptyValue.value),
                            new QFilter(taxperiod, QCP.not_equals, QEmptyValue.value)}
            );
            Map<String, List<DynamicObject>> collect1 = Stream.of(deductionSplitArray)
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString(org) + "#" + dynamicObject.getString(taxperiod)));
            for (Map.Entry<String, List<DynamicObject>> entry : collect1.entrySet()) {
                //保存其他附表校验
                List<String> serialnoList = new ArrayList<>(collect1.size());
                for (int i = 0; i < entry.getValue().size(); i++) {
                    DynamicObject dynamicObject = entry.getValue().get(i);
                    DynamicObject orgObject = dynamicObject.getDynamicObject(org);
                    String orgid = null == orgObject ? "" : orgObject.getString("id");
                    String reportperiod = dynamicObject.getString(taxperiod).substring(0,7);
                    String sbbid = draftMainMap.get(orgid + "#" + reportperiod);
                    // A blank sbbid means no draft main covers this org and period, so the row
                    // keeps its old sbbid and row number.
                    if(!StringUtil.isBlank(sbbid)){
                        dynamicObject.set("sbbid",sbbid);
                        dynamicObject.set(ewblxh, i + 1);
                        if(serialnoList.size()<500000 && dynamicObject.containsProperty("serialno")){
                            serialnoList.add(dynamicObject.getString("serialno"));
                            // Long.valueOf needs the draft main id to be a numeric string; this
                            // Long key is what updateDetailSbbid binds as fsbbid.
                            sbbidToserialnoMap.computeIfAbsent(Long.valueOf(sbbid), k -> new ArrayList<>()).add(dynamicObject.getString("serialno"));
                        }
                    }
                }
            }
            draftSbbidToSerialnoMap.put(deductionSplit,sbbidToserialnoMap);
        }else{
            deductionSplitArray = BusinessDataServiceHelper.load(
                    deductionSplit, "id," + selectProperties,
                    new QFilter[]{
                            new QFilter(org, QCP.not_equals, QEmptyValue.value),
                            new QFilter(taxperiod, QCP.not_equals, QEmptyValue.value)}
            );
            Map<String, List<DynamicObject>> collect1 = Stream.of(deductionSplitArray)
                    .collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString(org) + "#" + dynamicObject.getString(taxperiod)));
            for (Map.Entry<String, List<DynamicObject>> entry : collect1.entrySet()) {
                //保存其他附表校验
                List<String> serialnoList = new ArrayList<>(collect1.size());
                for (int i = 0; i < entry.getValue().size(); i++) {
                    DynamicObject dynamicObject = entry.getValue().get(i);
                    // Rows that already carry a row number are left alone, but i still counts
                    // them, so a newly stamped row gets its position among all rows of the group:
                    // the third row gets 3 even when the first two were skipped.
                    if(StringUtil.isBlank(dynamicObject.getString(ewblxh))){
                        DynamicObject orgObject = dynamicObject.getDynamicObject(org);
                        String orgid = null == orgObject ? "" : orgObject.getString("id");
                        String reportperiod = dynamicObject.getString(taxperiod).substring(0,7);
                        String sbbid = draftMainMap.get(orgid + "#" + reportperiod);
                        if(!StringUtil.isBlank(sbbid)){
                            dynamicObject.set("sbbid",sbbid);
                            dynamicObject.set(ewblxh, i + 1);
                            if(serialnoList.size()<500000 && dynamicObject.containsProperty("serialno")){
                                serialnoList.add(dynamicObject.getString("serialno"));
                                sbbidToserialnoMap.computeIfAbsent(Long.valueOf(sbbid), k -> new ArrayList<>()).add(dynamicObject.getString("serialno"));
                            }
                        }
                    }
                }
            }
            draftSbbidToSerialnoMap.put(deductionSplit,sbbidToserialnoMap);
        }
        // Every loaded row, changed or not, is handed to a partitioned update task on the shared
        // thread pool; the detail step uses the in-memory map, not these saved values.
        ThreadPoolsService.getInstance().submit(new PartitionUpdateTask(Arrays.asList(deductionSplitArray)));
    }

    /**
     * Writes the sbbid recorded for each serial number into the detail table's fsbbid column,
     * matching ftaxaccountserialno, as one batched SQL statement against the table alias from
     * metadata. Because it bypasses the entity layer, only the physical column names matter here.
     */
    private void updateDetailSbbid(String summaryEntryName, String deductionSplit, Map<String, Map<Long, List<String>>> draftSbbidToSerialnoMap) {
        try{
            Map<Long, List<String>> sbbidToSerialnoMap = draftSbbidToSerialnoMap.get(summaryEntryName);
            // A summary that recorded nothing skips the update; a summary never passed to
            // updateSbbid has no entry, so this line throws and the catch below handles it.
            if(sbbidToSerialnoMap.size() == 0){
                return;
            }
            // Example: two sbbids holding 3 and 2 serial numbers give five parameter rows, each of
            // the form (sbbid, serialno).
            List<Object[]> paramList = new ArrayList<>(sbbidToSerialnoMap.size());
            for (Map.Entry<Long, List<String>> entry : sbbidToSerialnoMap.entrySet()) {
                // 每个流水号单独一行参数
                for (String serialno : entry.getValue()) {
                    Object [] param = new Object[]{entry.getKey(), serialno};
                    paramList.add(param);
                }
            }
            String table = MetadataServiceHelper.getDataEntityType(deductionSplit).getAlias();
            String sql = "update " + table + " set fsbbid = ? where ftaxaccountserialno = ?";
            DBUtils.executeBatch(sql,paramList);
        }catch(Exception e){
            // Any failure is logged at info level and swallowed, so later detail tables are still
            // processed and the upgrade still reports success.
            getLogger().info("YbnsrDraftUpgradeService:table:{}errorMessage:{}",deductionSplit,e.getStackTrace());
        }
    }

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }
}
