/*
 * Moves nonzero draft difference-deduction amounts from t_tcvat_diffdeduct into
 * t_tcvat_sjkce_summary, then sets those draft amounts to zero. beforeExecuteSqlWithResult checks
 * that both tables exist and calls update. update reads the qualifying rows, has packageParamsList
 * merge them into insert parameters, and then inserts and clears them inside one transaction. Rows
 * are merged by month or by quarter depending on the deadline value. Each deadline, org and period
 * group gets zero rows for the DiffRuleTypeEnum.getYbnsrDiffTypeList() types it lacks, and any
 * failure becomes an unsuccessful UpgradeResult rather than an exception.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcvat.common.enums.DiffRuleTypeEnum;

import org.apache.commons.collections4.CollectionUtils;

public class YbnsrDiffDraftUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(YbnsrDiffDraftUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "YbnsrDiffDraftUpgradeService DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            DBRoute taxc = DBRoute.of("taxc");
            // When either table is missing, nothing is migrated and the result still reports
            // success.
            if (DB.exitsTable(taxc, "t_tcvat_diffdeduct") && DB.exitsTable(taxc, "t_tcvat_sjkce_summary")) {
                update();
            }
        } catch (Throwable t) {
            // Any Throwable lands here, including the RuntimeException that update rethrows after
            // rollback. The error info gets the stack trace, while the log gets only the generic
            // error text.
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("YbnsrDiffDraftUpgradeService DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }


    /**
     * 将差额扣除草稿数据汇总写入汇总表，并将原草稿金额清零
     */
    private void update() {
        // Rows are skipped if their row number is VAT_CEKCLX_008 or VAT_CEKCLX_009, their amount
        // is null or zero, or fjzjt is not '1'.
        String queryDraftSql = "select fid,fserialno,forgid,ftaxperiod,fdeductamount,fdifftypeid,fdeadline,fruleid from t_tcvat_diffdeduct where frowno not in ('VAT_CEKCLX_008','VAT_CEKCLX_009') and fdeductamount is not null and fdeductamount != 0  and fjzjt = '1'";
        String insertSummarySql = "INSERT INTO t_tcvat_sjkce_summary(fid,fserialno,forgid,ftaxperiod,fdeductamount,fdifftypeid,fdeadline,fruleid) VALUES (?,?,?,?,?,?,?,?)";
        // The subquery repeats the read filter, so the rows zeroed are the ones just summarized,
        // and a later run no longer matches them.
        String updateDraftSql = "update t_tcvat_diffdeduct set fdeductamount = 0 where fid in (select fid from t_tcvat_diffdeduct where frowno not in ('VAT_CEKCLX_008','VAT_CEKCLX_009') and fdeductamount is not null and fdeductamount != 0  and fjzjt = '1')";

        List<Map<String, Object>> draftList = DBUtils.query(queryDraftSql);
        // With no rows, no transaction is opened and nothing is written.
        if (CollectionUtils.isEmpty(draftList)) {
            return;
        }
        try (TXHandle txHandle = TX.required()) {
            try {
                // 数据入库
                DBUtils.executeBatch(insertSummarySql, packageParamsList(draftList));
                // 草稿数据清零
                DBUtils.execute(updateDraftSql);
            } catch (Throwable t) {
                // The insert and the zeroing share this transaction, so marking rollback undoes
                // both, and the wrapped exception goes up to beforeExecuteSqlWithResult.
                txHandle.markRollback();
                LOGGER.info("YbnsrDiffDraftUpgradeService FAILURE", t);
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Turns each merged row into an eight-value array in the column order of insertSummarySql,
     * with a fresh id from DB.genLongId.
     */
    private List<Object[]> packageParamsList(List<Map<String, Object>> draftList) {
        List<Map<String, Object>> updateList = new ArrayList<>();
        // The key joins deadline, org and difference type with no separator, so each group holds
        // one org's rows for one type and deadline. A deadline beginning with "aysb" makes the key
        // begin with it.
        Map<String, List<Map<String, Object>>> map = draftList.stream().collect(Collectors.groupingBy(d -> String.valueOf(d.get("FDEADLINE")) + d.get("FORGID") + d.get("FDIFFTYPEID")));
        map.forEach((k, allTimeDraft) -> {
            // fdeadline = aysb按月合并，否则按季度合并
            if (k.startsWith("aysb")) {
                List<Map<String, Object>> monthList = groupByMonth(allTimeDraft);
                updateList.addAll(monthList);
            } else {
                List<Map<String, Object>> seasonList = groupBySeason(allTimeDraft);
                updateList.addAll(seasonList);
            }

        });

        // Regroups the merged rows by deadline, org and tax period so the padding below sees all
        // types reported for one period together.
        Map<String, List<Map<String, Object>>> updateMap = updateList.stream().collect(Collectors.groupingBy(d -> String.valueOf(d.get("FDEADLINE")) + d.get("FORGID") + d.get("FTAXPERIOD")));
        List<Object[]> paramsList = new ArrayList<>();
        List<DiffRuleTypeEnum> ybnsrDiffTypeList = DiffRuleTypeEnum.getYbnsrDiffTypeList();
        updateMap.forEach((k, v) -> {
            List<DiffRuleTypeEnum> upgradeType = new ArrayList<>(8);
            for (Map<String, Object> draftMap : v) {
                paramsList.add(new Object[]{DB.genLongId("t_tcvat_sjkce_summary"), draftMap.get("FSERIALNO"), draftMap.get("FORGID"), draftMap.get("FTAXPERIOD"), draftMap.get("FDEDUCTAMOUNT"), draftMap.get("FDIFFTYPEID"), draftMap.get("FDEADLINE"), draftMap.get("FRULEID")});
                upgradeType.add(DiffRuleTypeEnum.getEnumById(draftMap.get("FDIFFTYPEID")));
            }
            // Padding rows copy org, period and deadline from the group's first row and get an
            // empty serial number and rule id 0L. For example, a group holding only type A,
            // checked against a list of A, B and C, yields one real row plus zero rows for B and
            // C.
            Map<String, Object> temp = v.get(0);
            // 为缺少的差额类型补一条金额为0的记录
            for (DiffRuleTypeEnum typeEnum : ybnsrDiffTypeList) {
                if (!upgradeType.contains(typeEnum)) {
                    paramsList.add(new Object[]{DB.genLongId("t_tcvat_sjkce_summary"), "", temp.get("FORGID"), temp.get("FTAXPERIOD"), BigDecimal.ZERO, typeEnum.getId(), temp.get("FDEADLINE"), 0L});

                }
            }
        });

        return paramsList;

    }

    /**
     * Sums amounts per tax period into the first row of each period, changing the caller's maps in
     * place. A single row is returned as is.
     */
    private List<Map<String, Object>> groupByMonth(List<Map<String, Object>> allTimeDraft) {
        if (allTimeDraft.size() == 1){
            return allTimeDraft;
        }

        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, List<Map<String, Object>>> periodMap = allTimeDraft.stream().collect(Collectors.groupingBy(d -> String.valueOf(d.get("FTAXPERIOD"))));
        periodMap.forEach((k, v) -> {
            Map<String, Object> first = v.get(0);
            Optional<BigDecimal> sum = v.stream().map(x -> (BigDecimal) x.get("FDEDUCTAMOUNT")).reduce(BigDecimal::add);
            sum.ifPresent(bigDecimal -> first.put("FDEDUCTAMOUNT", bigDecimal));
            result.add(first);
        });

        return result;
    }

    /**
     * Builds one row per quarter from rows dated in a quarter's first month, and pool stops a
     * repeated first-month period from starting another quarter. Rows from a quarter that has no
     * first-month row appear in no output row.
     */
    private List<Map<String, Object>> groupBySeason(List<Map<String, Object>> allTimeDraft) {
        List<Map<String, Object>> seasonList = new ArrayList<>();
        List<Object> pool = new ArrayList<>();
        for (Map<String, Object> map : allTimeDraft) {
            if (firstMonthInSeason(map) && !pool.contains(map.get("FTAXPERIOD"))){
                seasonList.add(sumSeasonMap(map, allTimeDraft));
                pool.add(map.get("FTAXPERIOD"));
            }
        }
        return seasonList;
    }

    private Map<String, Object> sumSeasonMap(Map<String, Object> firstMonthDraft, List<Map<String, Object>> alltimeDraft) {
        // Adds every row of the same quarter, the first-month row included, and stores the total
        // in the first-month row. For 2023-01 100, 2023-02 50 and 2023-03 25, the 2023-01 row ends
        // with 175.
        alltimeDraft.stream().filter(draft -> aseason(firstMonthDraft, draft))
                .map(d -> (BigDecimal) d.get("FDEDUCTAMOUNT"))
                .reduce(BigDecimal::add)
                .ifPresent(bigDecimal -> firstMonthDraft.put("FDEDUCTAMOUNT", bigDecimal));

        return firstMonthDraft;
    }

    /**
     * Expects periods shaped like yyyy-MM: the year is the first four characters and the month
     * runs from index 5. 2023-04 against 2023-06 has the same year and a month gap of 2, so it
     * matches; against 2023-07 the gap is 3, so it does not.
     */
    private boolean aseason(Map<String, Object> firstMonthDraft, Map<String, Object> draft) {
        String firstMonthDraftPeriod = (String) firstMonthDraft.get("FTAXPERIOD");
        String otherPeriod = (String) draft.get("FTAXPERIOD");
        int firstYear = Integer.parseInt(firstMonthDraftPeriod.substring(0, 4));
        int otherYear = Integer.parseInt(otherPeriod.substring(0, 4));

        int firstMonth = Integer.parseInt(firstMonthDraftPeriod.substring(5));
        int otherMonth = Integer.parseInt(otherPeriod.substring(5));

        return firstYear == otherYear && otherMonth - firstMonth >= 0 && otherMonth - firstMonth <= 2;
    }

    /**
     * True only for periods ending in -01, -04, -07 or -10.
     */
    private boolean firstMonthInSeason(Map<String, Object> map) {
        String ftaxperiod = (String) map.get("FTAXPERIOD");
        return ftaxperiod.endsWith("-01") || ftaxperiod.endsWith("-04") || ftaxperiod.endsWith("-07") || ftaxperiod.endsWith("-10");
    }


}
