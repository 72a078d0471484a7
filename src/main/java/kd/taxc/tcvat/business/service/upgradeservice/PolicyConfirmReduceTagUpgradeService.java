/*
 * Fills in missing fields on the REDUCE items stored in the fruledata_tag JSON of
 * t_tcvat_policyconfirm rows. beforeExecuteSqlWithResult times and wraps upgradeReduceTag, turning
 * any failure into a failed UpgradeResult. upgradeReduceTag reads every row with a non-blank tag
 * and parses it. It adds islevyrefund and taxitem where they are absent, and collects only the
 * changed rows. It then writes them in one batch inside a new transaction.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

/**
 * 政策认定减免标签数据升级
 * 问题：政策认定的减免标签数据缺失islevyrefund和taxitem（本期发生额）
 * 方案：为政策认定的减免标签补全islevyrefund和taxitem字段
 */
public class PolicyConfirmReduceTagUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(PolicyConfirmReduceTagUpgradeService.class);
    /**
     * Root key of the JSON array whose items are patched; other root keys are carried through
     * untouched.
     */
    private static final String REDUCE_KEY = "REDUCE";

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
        addLog(INFO, "PolicyConfirmReduceTagUpgradeService DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            upgradeReduceTag();
        } catch (Throwable t) {
            success = false;
            // On failure the log line is replaced by currentData plus ERROR_INFO, while the error
            // info gets the full stack trace.
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%s", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * 升级减免标签
     * 为政策认定的减免标签补全islevyrefund和taxitem字段
     */
    private void upgradeReduceTag() {
        // 查询所有存在ruledata_tag数据的政策认定记录
        String querySql = "select fid, fruledata_tag from t_tcvat_policyconfirm where fruledata_tag is not null and fruledata_tag != '' and fruledata_tag != ' '";
        // Rows come back keyed by upper-case column names, which is why the loop reads FID and
        // FRULEDATA_TAG.
        List<Map<String, Object>> dataList = DBUtils.query(querySql);
        
        // With nothing to read, the method logs and returns before any transaction is opened.
        if (dataList == null || dataList.isEmpty()) {
            addLog(INFO, "No policy confirm data found, skip upgrade");
            return;
        }
        
        // Each entry is {new JSON, fid}, in the order of the two placeholders in the update
        // statement.
        List<Object[]> updateParams = new ArrayList<>();
        int modifiedCount = 0;
        
        for (Map<String, Object> data : dataList) {
            Object fid = data.get("FID");
            String ruledataTag = (String) data.get("FRULEDATA_TAG");
            
            // The SQL filter only excludes '' and a single space, so values such as two spaces
            // still reach here and are skipped.
            if (StringUtils.isBlank(ruledataTag)) {
                continue;
            }
            
            // 解析JSON
            JSONObject jsonObj;
            // A malformed tag is logged and skipped, so one bad row does not stop the others from
            // being upgraded.
            try {
                jsonObj = JSON.parseObject(ruledataTag);
            } catch (Exception e) {
                addLog(ERROR, String.format("Failed to parse ruledata_tag for fid=%s, skip", fid));
                continue;
            }
            
            if (null == jsonObj) {
                continue;
            }
            
            // 获取REDUCE标签列表
            JSONArray reduceArray = jsonObj.getJSONArray(REDUCE_KEY);
            if (null == reduceArray || reduceArray.isEmpty()) {
                continue;
            }
            
            // 检查并补全每个REDUCE项的字段
            boolean modified = false;
            // modified turns true if any item gained a field. Example: two items, one lacking only
            // islevyrefund, gives that item "0" and queues the row once.
            for (int i = 0; i < reduceArray.size(); i++) {
                // The put calls below change the item held inside jsonObj, which is why
                // serialising jsonObj afterwards carries the new fields.
                JSONObject item = reduceArray.getJSONObject(i);
                if (null == item) {
                    continue;
                }
                
                // 检查是否需要添加islevyrefund字段
                if (!item.containsKey("islevyrefund")) {
                    item.put("islevyrefund", "0");
                    modified = true;
                }
                
                // 检查是否需要添加taxitem字段
                if (!item.containsKey("taxitem")) {
                    // Every missing taxitem gets the same fixed id and number, with a localized
                    // display value.
                    JSONObject taxitem = new JSONObject();
                    taxitem.put("id", 2427752832120660992L);
                    taxitem.put("number", "VAT-JSX-JMSSBMX-BQFSE");
                    taxitem.put("value", ResManager.loadKDString("本期发生额", "PolicyConfirmReduceTagUpgradeService_0", "taxc-tcvat"));
                    item.put("taxitem", taxitem);
                    modified = true;
                }
            }
            
            // 如果有修改，添加到待更新列表
            if (modified) {
                updateParams.add(new Object[]{jsonObj.toJSONString(), fid});
                modifiedCount++;
            }
        }
        
        // 批量更新数据库
        if (!updateParams.isEmpty()) {
            // All updates run in one batch in a fresh transaction. On error it is marked for
            // rollback and the exception is rethrown, so the caller reports failure and no partial
            // batch is committed.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    String updateSql = "update t_tcvat_policyconfirm set fruledata_tag = ? where fid = ?";
                    DBUtils.executeBatch(updateSql, updateParams);
                    addLog(INFO, String.format("Successfully upgraded %d records", modifiedCount));
                } catch (Exception e) {
                    LOGGER.error("Failed to update policy confirm reduce tag", e);
                    h.markRollback();
                    throw e;
                }
            }
        } else {
            addLog(INFO, "No records need to be upgraded");
        }
    }
}
