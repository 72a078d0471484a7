/*
 * Backfills jzjt input-tax draft rows for each org, deadline and tax period that has deduction
 * summary drafts but no jzjt draft yet. It runs once for the ordinary table pair and once for the
 * _sjjt/_jt pair. beforeExecuteSqlWithResult returns a successful result with a log note unless
 * all four tables and all five metadata entities exist. It then calls update for each table pair.
 * update finds the uncovered keys with a left-join query and passes them, grouped by org, to
 * batchUpdate, which reads the deduction drafts through the ORM, sums input-auth details by
 * consumer type and batch-inserts three rows per key.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tcvat.common.util.UUID;

public class JzjtJxseYbnsrDraftUpgradeService extends AbstractUpgradeFormPlugin {
    private static Log LOGGER = LogFactory.getLog(JzjtJxseYbnsrDraftUpgradeService.class);
    /**
     * Route key used for every raw SQL call and for the table existence checks.
     */
    private String TAXC = "taxc";

    /**
     * Entity keys, used by QueryServiceHelper and the metadata check; the T_ constants below are
     * the physical tables used in raw SQL.
     */
    private static final String TCVAT_DEDUCTION_SUMMARY = "tcvat_deduction_summary";
    private static final String TCVAT_DEDUCTION_SUMMARY_SJJT = "tcvat_deduction_sum_sjjt";
    public static final String TCVAT_DRAFT_EDIT = "tcvat_draft_edit";
    public static final String TCVAT_QUERY_YBNSR = "tcvat_query_ybnsr";
    public static final String TCVAT_DEDUCT_INPUT_AUTH = "tcvat_deduct_input_auth";

    private static final String T_TCVAT_DEDUCTION_SUMMARY = "t_tcvat_deduction_summary";
    private static final String T_TCVAT_DEDUCTION_SUMMARY_SJJT = "t_tcvat_deduction_sum_jt";
    private static final String T_TCVAT_JZJT_JXSE_SUMMARY = "t_tcvat_jzjt_jxse_summary";
    private static final String T_TCVAT_JZJT_JXSE_SUMMARY_SJJT = "t_tcvat_jzjt_jxse_sum_sj";

    /**
     * The first %s is the deduction draft table (a) and the second is the jzjt table (b). The left
     * join with b.fid is null keeps only keys that have no jzjt row, and org 0 or a blank or null
     * period or deadline is dropped. The aliases must stay as they are because query() reads the
     * labels FORGID, FDEADLINE and FTAXPERIOD.
     */
    private static final String QUERY_TIGHT_RANGE_DRAFT = "select distinct a.forgid  as forgid,a.fdeadline  as fdeadline,a.ftaxperiod  as ftaxperiod from %s a  left join %s b on a.forgid =b.forgid and a.ftaxperiod =b.ftaxperiod  and a.fdeadline =b.fdeadline  where b.fid is null and a.forgid > 0 and (a.ftaxperiod !=' ' and a.ftaxperiod is not null) and (a.fdeadline !=' ' and a.fdeadline is not null)";
    /**
     * The org list is spliced in as raw numbers. It is never empty here because update returns
     * early on an empty range.
     */
    private static final String QUERY_JZJT_JXSE_DRAFT = "SELECT distinct forgid,fdeadline,ftaxperiod FROM %s WHERE forgid in (%s)";
    /**
     * Fifteen placeholders; every Object[] built in batchUpdate must list its values in exactly
     * this column order.
     */
    private static final String INSERTMAINTABLE_SQL = "INSERT INTO %s (fid,forgid,fserialno,fruleid,ftaxperiod,fdeadline,fbizname,fjzjtlx,finputtax,fjzjtamount,famountsum,fsplitrate,fjzjtjxtax,fcreaterid,fmodifierid) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * Missing tables or metadata still produce a successful result, so such an environment counts
     * as having nothing to upgrade. The ordinary pair runs before the group pair, and an exception
     * in the first skips the second and marks the result failed.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("增值税：即征即退进项税额底稿升级处理成功！","JzjtJxseDraftUpgradeService_0","taxc-tcvat",new Object[0]));
        try {

            LOGGER.info("开始执行增值税：即征即退进项税额底稿升级处理===>>>>>>");

            List<String> tables = Arrays.asList(T_TCVAT_DEDUCTION_SUMMARY,T_TCVAT_DEDUCTION_SUMMARY_SJJT,T_TCVAT_JZJT_JXSE_SUMMARY,T_TCVAT_JZJT_JXSE_SUMMARY_SJJT);
            for (String table : tables) {
                if(!DB.exitsTable(DBRoute.of(TAXC),table)){
                    result.setLog("Not exist table,no run process,"+ JsonUtil.toJson(tables));
                    return result;
                }
            }

            List<String> metas = Arrays.asList(TCVAT_DEDUCTION_SUMMARY,TCVAT_DRAFT_EDIT,TCVAT_QUERY_YBNSR,TCVAT_DEDUCT_INPUT_AUTH,TCVAT_DEDUCTION_SUMMARY_SJJT);
            for (String meta : metas) {
                if(!metaIsExist(meta)){
                    result.setLog("Not exist metadata,no run process,"+ JsonUtil.toJson(metas));
                    return result;
                }
            }

            LOGGER.info(">>>>>>开始升级");
            // Arguments are the jzjt table, the deduction table, and then the entity key whose
            // rows batchUpdate reads through the ORM.
            this.update(T_TCVAT_JZJT_JXSE_SUMMARY,T_TCVAT_DEDUCTION_SUMMARY,TCVAT_DEDUCTION_SUMMARY);

            this.update(T_TCVAT_JZJT_JXSE_SUMMARY_SJJT,T_TCVAT_DEDUCTION_SUMMARY_SJJT,TCVAT_DEDUCTION_SUMMARY_SJJT);

        } catch (Exception e) {
            result.setLog(ResManager.loadKDString("即征即退进项税额底稿升级处理失败！","JzjtJxseDraftUpgradeService_1","taxc-tcvat",new Object[0]));
            LOGGER.error("JzjtJxseDraftUpgradeService FAILURE", e);
            result.setSuccess(false);
            result.setErrorInfo(getStackTraceMessage(e));
        }

        return result;
    }

    private void update(String jzjtDraftTable,String deductionDraftTable,String deductionSummaryKey) {

        List<Map<String, Object>> range = query(TAXC, String.format(QUERY_TIGHT_RANGE_DRAFT, deductionDraftTable,jzjtDraftTable));
        if(range.size()==0){
            return;
        }
        // FORGID is already a Long because query() stores it with getLong, so the cast holds;
        // every org is then handled in a single batchUpdate call.
        Map<Long, List<Map<String, Object>>> rangeGroup = range.stream().collect(Collectors.groupingBy(m->(Long) m.get("FORGID")));

        List<Long> orgs = new ArrayList<>(rangeGroup.keySet());
        batchUpdate(orgs,rangeGroup,jzjtDraftTable,deductionDraftTable,deductionSummaryKey);

    }


    /**
     * 生成增量进项税额底稿
     */
    private void batchUpdate(List<Long> orgPart,Map<Long, List<Map<String, Object>>> rangeGroup,String jzjtDraftTable,String deductionDraftTable,String deductionSummaryKey) {
        String jzjtBizname=ResManager.loadKDString("即征即退的进项税额","JzjtJxseDraftUpgradeService_2","taxc-tcvat",new Object[0]);
        String wfhfBizname=ResManager.loadKDString("无法划分的进项税额","JzjtJxseDraftUpgradeService_3","taxc-tcvat",new Object[0]);
        String sgtzBizname=ResManager.loadKDString("手工调整","JzjtJxseDraftUpgradeService_4","taxc-tcvat",new Object[0]);

        // Periods are pooled across all orgs, so the ORM filter below is a cross product of orgs
        // and periods and can return keys outside the range. Those keys are dropped later by the
        // jzjtGroup check.
        Set<Object> ftaxperiod = orgPart.stream().flatMap(orgId -> rangeGroup.get(orgId).stream()).map(m -> m.get("FTAXPERIOD")).collect(Collectors.toSet());

        // 进项税额底稿
        QFilter[] filters = new QFilter[] {new QFilter("org", "in", orgPart), new QFilter("taxperiod", "in", ftaxperiod)};
        DynamicObjectCollection deductionDrafts = QueryServiceHelper.query(deductionSummaryKey,
                "org,taxperiod,deadline,serialno,type,deductiontype,count,amount,taxamount,inputtaxamount,description",
                filters);
        if(deductionDrafts.size()==0){
            return;
        }
        // Key format is org_deadline_taxperiod, and it must match the string form of the jzjtGroup
        // key built from the SQL values, or a key that already has jzjt rows would not be
        // recognised.
        Map<String, List<DynamicObject>> deductionGroup = deductionDrafts.stream().collect(Collectors.groupingBy(m -> m.get("org") + "_" + m.get("deadline") + "_" + m.get("taxperiod")));

        // 即征即退的进项税额底稿
        String orgstr = orgPart.stream().map(orgId -> orgId.toString()).collect(Collectors.joining(","));
        // Reads every jzjt row of these orgs whatever the period, because only the presence of a
        // key matters.
        List<Map<String, Object>> jzjtDgList = query(TAXC, String.format(QUERY_JZJT_JXSE_DRAFT, jzjtDraftTable, orgstr));
        Map<String, List<Map<String, Object>>> jzjtGroup = jzjtDgList.stream().collect(Collectors.groupingBy(m -> m.get("FORGID") + "_" + m.get("FDEADLINE") + "_" + m.get("FTAXPERIOD")));

        List<Object[]> paramList0 = new ArrayList<>(256);// 生成的草稿解析表数据
        for (Map.Entry<String, List<DynamicObject>> entry : deductionGroup.entrySet()) {
            String key = entry.getKey();
            // Keys already in the jzjt table are skipped, which also means a rerun adds nothing
            // for keys filled before.
            if (!jzjtGroup.containsKey(key)) {

                List<DynamicObject> jxdkDrafts = entry.getValue();
                BigDecimal inputtaxamountSum = jxdkDrafts.stream().map(m -> m.getBigDecimal("inputtaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // compareTo treats a sum such as 0.00 as zero too, and such a key gets no rows.
                if(inputtaxamountSum.compareTo(BigDecimal.ZERO)==0){
                    continue;
                }
                // 按底稿流水号查询进项认证明细
                Set<String> serialno = jxdkDrafts.stream().map(m -> m.getString("serialno")).collect(Collectors.toSet());

                // Details are matched to the drafts through taxaccountserialno; org is selected
                // but not used as a filter.
                DynamicObjectCollection detailDatas = QueryServiceHelper.query(TCVAT_DEDUCT_INPUT_AUTH,"org,consumertype,currentsigntaxamount,jzjtxse,jzjsjxse,xsehe,hfbl", new QFilter[]{new QFilter("taxaccountserialno", "in", serialno)});

                // 无法划分的进项税额，即征即退比例，销售合计，无法划分的进项税额的已抵扣的即征即退的进项税额
                // 即征即退的已抵扣的进项税额

                BigDecimal wfhfJxse=BigDecimal.ZERO; // 无法划分的进项税额
                BigDecimal wfhfJzjtJxse=BigDecimal.ZERO; // 无法划分的即征即退进项税额
                BigDecimal jzjtJzjtJxse=BigDecimal.ZERO; // 即征即退的即征即退进项税额
                DynamicObject wfhfOne=null;

                // Type "5" rows add to the undivided sums, and the last one seen supplies jzjtxse,
                // xsehe and hfbl. Type "4" rows add only jzjsjxse. Any other type is ignored.
                for (DynamicObject detailData : detailDatas) {
                    String consumertype = detailData.getString("consumertype");
                    if("5".equals(consumertype)){
                        wfhfJxse=wfhfJxse.add(detailData.getBigDecimal("currentsigntaxamount"));

                        wfhfJzjtJxse=wfhfJzjtJxse.add(detailData.getBigDecimal("jzjsjxse"));

                        wfhfOne=detailData;
                        continue;
                    }
                    if("4".equals(consumertype)){
                        jzjtJzjtJxse=jzjtJzjtJxse.add(detailData.getBigDecimal("jzjsjxse"));
                    }
                }
                // 底稿手工调整金额
                BigDecimal adjAmount = inputtaxamountSum.subtract(wfhfJzjtJxse).subtract(jzjtJzjtJxse);
                // 1. 即征即退的
                long[] ids = DB.genLongIds(jzjtDraftTable, 3);
                // Every draft in a group shares org, period and deadline by construction of the
                // key, so the first one stands for the group; the three ids were reserved just
                // above, one per row.
                Object org=jxdkDrafts.get(0).get("org");
                Object taxperiod=jxdkDrafts.get(0).get("taxperiod");
                Object deadline=jxdkDrafts.get(0).get("deadline");
                String uuid=UUID.randomUUID();
                // Row 1, type jzjt: inputtax and jzjtjxtax both take the type-4 sum, while
                // fruleid, creator, modifier and the amount and rate columns are zero.
                paramList0.add(new Object[] {ids[0], org, uuid,0L,taxperiod,deadline,jzjtBizname,"jzjt",jzjtJzjtJxse,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,jzjtJzjtJxse,0L,0L});

                // 2.无法划分的进项税额
                String uuid1=UUID.randomUUID();
                // With no type-5 detail these three fall back to zero rather than null.
                BigDecimal jzjtxse =wfhfOne != null ? wfhfOne.getBigDecimal("jzjtxse") : BigDecimal.ZERO;
                BigDecimal xsehe =wfhfOne != null ? wfhfOne.getBigDecimal("xsehe") : BigDecimal.ZERO;
                BigDecimal hfbl =wfhfOne != null ? wfhfOne.getBigDecimal("hfbl") : BigDecimal.ZERO;
                // Row 2, type wfhf: inputtax is the type-5 currentsigntaxamount sum, the amount,
                // sum and rate columns come from the last type-5 detail, and jzjtjxtax is the
                // type-5 jzjsjxse sum.
                paramList0.add(new Object[] {ids[1], org, uuid1,0L,taxperiod,deadline,wfhfBizname,"wfhf",wfhfJxse,jzjtxse, xsehe,hfbl,wfhfJzjtJxse,0L,0L});

                // 3. 手工调整
                String uuid2=UUID.randomUUID();
                // Row 3 holds the remainder. For example, drafts summing 1000 with type-5 jzjsjxse
                // 300 and type-4 jzjsjxse 200 give an adjustment of 500, so the jzjtjxtax values
                // 200, 300 and 500 add back to the draft total.
                paramList0.add(new Object[] {ids[2], org, uuid2,0L,taxperiod,deadline,sgtzBizname,"jzjt",adjAmount,BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,adjAmount,0L,0L});
            }
        }
        // All keys are written in one batch after the loop.
        if (EmptyCheckUtils.isNotEmpty(paramList0)) {
            String sql = String.format(INSERTMAINTABLE_SQL, jzjtDraftTable);
            DBUtils.executeBatch(TAXC, sql, paramList0);
        }
    }

    /**
     * Maps each row to FORGID, FDEADLINE and FTAXPERIOD only, so any SQL passed in must return
     * columns with these labels; a null org reads as 0 through getLong.
     */
    public static List<Map<String, Object>> query(String dbKey, String querySql) {
        List<Map<String, Object>> list = DB.query(DBRoute.of(dbKey), querySql, resultSet -> {
            List<Map<String, Object>> list1 = new ArrayList<>(16);
            while(resultSet.next()){
                Map<String,Object> hm = new HashMap<>();
                hm.put("FORGID", resultSet.getLong("FORGID"));
                hm.put("FDEADLINE", resultSet.getString("FDEADLINE"));
                hm.put("FTAXPERIOD", resultSet.getString("FTAXPERIOD"));
                list1.add(hm);
            }
            return list1;
        });
        return list;
    }


    /**
     * The base class obtains this instance and its logger through these two overrides.
     */
    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }


}
