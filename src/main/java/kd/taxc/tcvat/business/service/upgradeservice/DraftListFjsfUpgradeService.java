/*
 * Copies additional-tax amounts from the VAT return row tables into the draft row tables during an
 * upgrade. beforeExecuteSqlWithResult runs the copy only when the draft summary table has an
 * fcswhjss column and a count query over that column returns zero. The copy is six read-then-write
 * pairs. In each pair, dealYbnsrData collects (fybxm amount, fsbbid) pairs for one fewblxh row
 * number of a return table. update then batch-writes those amounts into one column of the matching
 * draft table, on rows with the same fsbbid and fewblxh '1'. Any exception marks the UpgradeResult
 * as failed and attaches the stack trace.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * 功能简述：更新附加税费行数据到行类型1（实际附加税费）中
 */
public class DraftListFjsfUpgradeService extends AbstractUpgradeFormPlugin {
    private Log LOGGER = LogFactory.getLog(DraftListFjsfUpgradeService.class);
    public static final String TAXC = "taxc";
    public static final String T_TCVAT_DG_YBNSR = "t_tcvat_dg_ybnsr";                // 底稿一般纳税人
    public static final String T_TCVAT_DG_YBNSR_YBHZ = "t_tcvat_dg_ybnsr_ybhz";        // 底稿一般纳税人—一般汇总

    public static final String T_TCVAT_ZLB_YBNSR = "t_tcvat_zlb_ybnsr";                // 一般纳税人增值税纳税申报表
    public static final String T_TCVAT_ZLB_YBNSR_YBHZ = "t_tcvat_zlb_ybnsr_ybhz";        // 一般纳税人增值税纳税申报表—一般计税汇总表

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog("DraftListFjsfUpgradeService start");
        try {
            // When the column is absent, no count query runs; the empty list keeps isexe false, so
            // nothing is written.
            boolean fcswhjss = DB.existColumn(DBRoute.of("taxc"), "t_tcvat_dg_ybnsr_ybhz", "fcswhjss");
            LOGGER.info("DraftListFjsfUpgradeService fcswhjss is " + fcswhjss);

            String isExecutedSql = "select count(fid) as countid from t_tcvat_dg_ybnsr_ybhz where fcswhjss != null or fcswhjss != 0";
            List<Map<String, Object>> query = fcswhjss ? DBUtils.query(isExecutedSql) : new ArrayList<>();
            // 此状态为是否可以执行脚本
            boolean isexe = false;
            if (fcswhjss && CollectionUtils.isNotEmpty(query)) {
                // The alias is read back in upper case, matching how the result map is keyed here.
                Object countid = query.get(0).get("COUNTID");
                LOGGER.info("DraftListFjsfUpgradeService countid Object is {}",countid);
                // long
                if (countid instanceof Long) {
                    if (Long.parseLong(countid.toString()) == 0) {
                        isexe = true;
                    }
                }
                // int
                else if (countid instanceof Integer){
                    if (Integer.parseInt(countid.toString()) == 0) {
                        isexe = true;
                    }
                }
                // BigDecimal
                else if (countid instanceof BigDecimal){
                    if (BigDecimalUtil.toBigDecimal(countid).compareTo(BigDecimal.ZERO) == 0) {
                        isexe = true;
                    }
                }

                // Rows 42, 50 and 58 of t_tcvat_zlb_ybnsr feed fcswhjss, fjyffj and fdfjyffj of
                // t_tcvat_dg_ybnsr. Rows 45, 53 and 61 of the summary return table feed the same
                // three columns of the summary draft table.
                if (isexe) {

                    List<Object[]> params = dealYbnsrData(T_TCVAT_ZLB_YBNSR, "42");
                    update(T_TCVAT_DG_YBNSR, "fcswhjss", params);

                    params = dealYbnsrData(T_TCVAT_ZLB_YBNSR, "50");
                    update(T_TCVAT_DG_YBNSR, "fjyffj", params);

                    params = dealYbnsrData(T_TCVAT_ZLB_YBNSR, "58");
                    update(T_TCVAT_DG_YBNSR, "fdfjyffj", params);

                    params = dealYbnsrData(T_TCVAT_ZLB_YBNSR_YBHZ, "45");
                    update(T_TCVAT_DG_YBNSR_YBHZ, "fcswhjss", params);

                    params = dealYbnsrData(T_TCVAT_ZLB_YBNSR_YBHZ, "53");
                    update(T_TCVAT_DG_YBNSR_YBHZ, "fjyffj", params);

                    params = dealYbnsrData(T_TCVAT_ZLB_YBNSR_YBHZ, "61");
                    update(T_TCVAT_DG_YBNSR_YBHZ, "fdfjyffj", params);
                }
            }
        } catch (Exception t) {
            result.setLog("DraftListFjsfUpgradeService FAILURE!!!");
            LOGGER.error("DraftListFjsfUpgradeService FAILURE", t);
            result.setSuccess(false);
            result.setErrorInfo(getStackTraceMessage(t));
        }
        return result;
    }

    /**
     * 更新数据
     * @param table 底稿表
     * @param field 底稿hz金额
     * @param para 更新参数（金额, 申报表id）
     */
    private void update(String table, String field, List<Object[]> para) {
        // An empty list issues no SQL and writes no log line.
        if(CollectionUtils.isNotEmpty(para)) {
            // Placeholder order is amount then fsbbid, which is the element order dealYbnsrData
            // builds. Only draft rows whose fewblxh is '1' are updated.
            String updateSql = "update " + table + " set " + field + " = ? where fsbbid = ? and fewblxh = '1';";
            DBUtils.executeBatch(TAXC, updateSql, para);
            LOGGER.info("dealYbnsrData table " + table + " ,field = " + field + " ,size = " + para.size());
        }
    }

    /**
     * 一般纳税人表头处理
     * @param table 表名
     * @param number 行id
     */
    private List<Object[]> dealYbnsrData(String table, String number){
        List<Object[]> result = new ArrayList<>(16);
        // Return rows with a zero fybxm are excluded, so a zero amount leaves the draft column as
        // it was.
        String sql = "select fsbbid,fybxm from " + table + " where fewblxh = '" + number + "' and fybxm != 0;";
        List<Map<String, Object>> maps = DBUtils.query(TAXC, sql);
        for (Map<String, Object> one : maps) {
            // Each array is {amount, return id}, in the order update's placeholders expect.
            result.add(new Object[]{one.get("FYBXM"), one.get("FSBBID")});
        }
        LOGGER.info("dealYbnsrData table " + table + " ,number = " + number + " ,size = " + result.size());
        return result;
    }

    /**
     * Returns this instance as the upgrade service.
     */
    protected IUpgradeService getService() {
        return this;
    }

    protected Log getLogger() {
        return LOGGER;
    }
}
