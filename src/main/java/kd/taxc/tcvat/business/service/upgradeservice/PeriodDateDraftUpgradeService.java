/*
 * Backfills derived columns in group-level VAT summary tables: ftaxperioddate from the text tax
 * period, and fdeductiontypebase from the text deduction type. For each table whose target column
 * exists, beforeExecuteSqlWithResult builds parameters with getParamList or getParamList2 and
 * batch-updates the rows by fid, all under one required transaction. Any Throwable marks that
 * transaction for rollback and flags the result as failed with the stack trace.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class PeriodDateDraftUpgradeService extends AbstractUpgradeFormPlugin {

    /**
     * Five tables receive ftaxperioddate. T_TCVAT_DEDUCTION_SUM_JT also receives
     * fdeductiontypebase, and T_TCVAT_HZ_DEDUCT_SUM_JT receives only fdeductiontypebase.
     */
    public static final String T_TCVAT_INCOME_SUM_SJJT = "t_tcvat_income_sum_sjjt";

    public static final String T_TCVAT_DEDUCTION_SUM_JT = "t_tcvat_deduction_sum_jt";

    public static final String T_TCVAT_HZ_DEDUCT_SUM_JT = "t_tcvat_hz_deduct_sum_jt";

    public static final String T_TCVAT_ROLL_OUT_SUM_SJJT = "t_tcvat_roll_out_sum_sjjt";

    public static final String T_TCVAT_INCOME_ADD_TEM_JT = "t_tcvat_income_add_tem_jt";

    public static final String T_TCVAT_TAXREDUC_SUM_SJJT = "t_tcvat_taxreduc_sum_sjjt";

    public static final String FTAXPERIODDATE = "ftaxperioddate";

    public static final String FDEDUCTIONTYPEBASE  = "fdeductiontypebase";

    /**
     * Route key, used here only for the column existence checks.
     */
    public static final String TAXC = "taxc";


    private Log LOGGER = LogFactory.getLog(PeriodDateDraftUpgradeService.class);

    /**
     * Each block is skipped when its column is absent, so on a schema without the new columns the
     * method succeeds having done nothing.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog("PeriodDateDraftUpgradeService start");
        // The handle is opened before try so that finally closes it on both paths. markRollback in
        // catch asks for the updates already run in this transaction to be undone.
        TXHandle h = TX.required();
        try {
            if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_INCOME_SUM_SJJT, FTAXPERIODDATE)) {
                List<Object[]> paramList = getParamList(T_TCVAT_INCOME_SUM_SJJT);
                if (paramList.size() > 0) {
                    DBUtils.executeBatch("update " + T_TCVAT_INCOME_SUM_SJJT + " set ftaxperioddate=? where fid =?;", paramList);
                }
            }
            if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_DEDUCTION_SUM_JT, FTAXPERIODDATE)) {
                List<Object[]> paramList = getParamList(T_TCVAT_DEDUCTION_SUM_JT);
                if (paramList.size() > 0) {
                    DBUtils.executeBatch("update " + T_TCVAT_DEDUCTION_SUM_JT + " set ftaxperioddate=? where fid =?;", paramList);
                }
            }

            // This table is checked a second time here because fdeductiontypebase is tested
            // independently of ftaxperioddate.
            if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_DEDUCTION_SUM_JT, FDEDUCTIONTYPEBASE)) {
                List<Object[]> paramList = getParamList2(T_TCVAT_DEDUCTION_SUM_JT);
                if (paramList.size() > 0) {
                    DBUtils.executeBatch("update " + T_TCVAT_DEDUCTION_SUM_JT + " set fdeductiontypebase =? where fid =?;", paramList);
                }
            }

            if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_HZ_DEDUCT_SUM_JT, FDEDUCTIONTYPEBASE)) {
                List<Object[]> paramList = getParamList2(T_TCVAT_HZ_DEDUCT_SUM_JT);
                if (paramList.size() > 0) {
                    DBUtils.executeBatch("update " + T_TCVAT_HZ_DEDUCT_SUM_JT + " set fdeductiontypebase =? where fid =?;", paramList);
                }
            }

            if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_ROLL_OUT_SUM_SJJT, FTAXPERIODDATE)) {
                List<Object[]> paramList = getParamList(T_TCVAT_ROLL_OUT_SUM_SJJT);
                if (paramList.size() > 0) {
                    DBUtils.executeBatch("update " + T_TCVAT_ROLL_OUT_SUM_SJJT + " set ftaxperioddate=? where fid =?;", paramList);
                }
            }
            if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_INCOME_ADD_TEM_JT, FTAXPERIODDATE)) {
                List<Object[]> paramList = getParamList(T_TCVAT_INCOME_ADD_TEM_JT);
                if (paramList.size() > 0) {
                    DBUtils.executeBatch("update " + T_TCVAT_INCOME_ADD_TEM_JT + " set ftaxperioddate=? where fid =?;", paramList);
                }
            }
            if (DB.existColumn(DBRoute.of(TAXC), T_TCVAT_TAXREDUC_SUM_SJJT, FTAXPERIODDATE)) {
                List<Object[]> paramList = getParamList(T_TCVAT_TAXREDUC_SUM_SJJT);
                if (paramList.size() > 0) {
                    DBUtils.executeBatch("update " + T_TCVAT_TAXREDUC_SUM_SJJT + " set ftaxperioddate=? where fid =?;", paramList);
                }
            }
        } catch (Throwable t) {
            result.setLog("PeriodDateDraftUpgradeService FAILURE!!!");
            this.LOGGER.error("PeriodDateDraftUpgradeService FAILURE", t);
            result.setSuccess(false);
            String stackTraceMessage = getStackTraceMessage(t);
            result.setErrorInfo(stackTraceMessage);
            h.markRollback();
        } finally {
            if (h != null) h.close();
        }
        return result;
    }

    /**
     * Only rows whose ftaxperioddate is null are read. A period of four digits, a dash and two
     * digits is parsed as yyyy-MM and passed to DateUtils.getLastDateOfMonth2. Anything else,
     * blank included, yields null, so that row is written null again and is selected on the next
     * run. Each entry is {date, fid}, matching the order of the update placeholders.
     */
    public List<Object[]> getParamList(String entityName) {

        List<Object[]> paramList = new ArrayList<>(10);

        List<Map<String, Object>> query = DBUtils.query("select FID,FTAXPERIOD from " + entityName + " where ftaxperioddate is null;");
        if (!CollectionUtils.isEmpty(query)) {
            for (Map<String, Object> map : query) {
                Object id = map.get("FID");
                String taxPeriod = (String) map.get("FTAXPERIOD");
                Date date = StringUtil.isNotEmpty(taxPeriod) && taxPeriod.matches("\\d{4}-\\d{2}") ? DateUtils.getLastDateOfMonth2(DateUtils.stringToDate2(taxPeriod, "yyyy-MM")) : null;
                paramList.add(new Object[]{date, id});
            }
        }
        return paramList;
    }

    /**
     * Reads rows whose base is null or 0. A numeric type such as "3" becomes 3L, while blank or
     * non-numeric text such as "A1" becomes 0L and stays eligible on the next run. A digit string
     * too long for a long makes parseLong throw, which the caller turns into a rollback. Entries
     * are {base, fid}.
     */
    public List<Object[]> getParamList2(String entityName) {

        List<Object[]> paramList = new ArrayList<>(10);

        List<Map<String, Object>> query = DBUtils.query("select FID,FDEDUCTIONTYPE from " + entityName + " where fdeductiontypebase is null or fdeductiontypebase = 0;");
        if (!CollectionUtils.isEmpty(query)) {
            for (Map<String, Object> map : query) {
                Object id = map.get("FID");
                String deductiontype = (String) map.get("FDEDUCTIONTYPE");
                Long deductiontypebase =StringUtil.isNotEmpty(deductiontype)&&StringUtil.isNumeric(deductiontype) ? Long.parseLong(deductiontype) : 0L;
                paramList.add(new Object[]{deductiontypebase, id});
            }
        }
        return paramList;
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
