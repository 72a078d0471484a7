/*
 * Reruns the parent draft upgrade with the version argument fixed to "1", surrounds it with start
 * and end log lines giving elapsed milliseconds, and returns the parent's result marked successful
 * with the accumulated log.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import kd.bos.service.upgrade.UpgradeResult;

public class YbnsrDraftSpecialUpgradePlugin extends YbnsrDraftUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        UpgradeResult result = super.beforeExecuteSqlWithResult("1", iteration, dbKey, sqlFileName);
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        result.setLog(logs.toString());
        result.setSuccess(true);
        result.setEl("");
        return result;
    }
}
