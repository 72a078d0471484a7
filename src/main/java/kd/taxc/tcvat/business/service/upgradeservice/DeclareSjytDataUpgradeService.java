/*
 * Migrates stored declaration collection data and the rules that filter it from a layout keyed by
 * row name to one keyed by cell key, as a data-upgrade step. beforeExecuteSqlWithResult times and
 * wraps update(), turning any failure into an unsuccessful UpgradeResult. update() first expands
 * each row of t_tcvat_declare_sjyt that has no cell key into one new row per cell key listed in
 * ZZSSJYT47. It then rewrites the condition JSON of several rule tables, so filters on sbbhmc
 * become filters on cellkey, using map to pick each key's suffix. Both steps skip tables that do
 * not exist, and the first step returns early once any keyed row exists.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * Upgrade plugin whose work all happens in beforeExecuteSqlWithResult; getService hands back this
 * same instance and getLogger the class logger.
 */
public class DeclareSjytDataUpgradeService extends AbstractUpgradeFormPlugin {

    private final static Log LOGGER = LogFactory.getLog(DeclareSjytDataUpgradeService.class);

    /**
     * Each entry lists, comma-separated, the cell keys of one sheet row, each shaped
     * table#row#column. The first two parts name the row as stored in FSBBHMC, and the last part
     * names the old value column it is read from. The longest entry holds four keys.
     */
    private final Set<String> ZZSSJYT47 = new HashSet<>(Arrays.asList(
            "tcvat_ybnsr_fb1#1#kjskzzszyfpxse,tcvat_ybnsr_fb1#1#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#1#kjqtfpxse,tcvat_ybnsr_fb1#1#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#2#kjskzzszyfpxse,tcvat_ybnsr_fb1#2#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#2#kjqtfpxse,tcvat_ybnsr_fb1#2#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#23#kjskzzszyfpxse,tcvat_ybnsr_fb1#23#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#23#kjqtfpxse,tcvat_ybnsr_fb1#23#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#4#kjskzzszyfpxse,tcvat_ybnsr_fb1#4#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#4#kjqtfpxse,tcvat_ybnsr_fb1#4#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#5#kjskzzszyfpxse,tcvat_ybnsr_fb1#5#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#5#kjqtfpxse,tcvat_ybnsr_fb1#5#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#8#kjskzzszyfpxse,tcvat_ybnsr_fb1#8#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#8#kjqtfpxse,tcvat_ybnsr_fb1#8#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#9#kjskzzszyfpxse,tcvat_ybnsr_fb1#9#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#9#kjqtfpxse,tcvat_ybnsr_fb1#9#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#22#kjskzzszyfpxse,tcvat_ybnsr_fb1#22#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#22#kjqtfpxse,tcvat_ybnsr_fb1#22#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#10#kjskzzszyfpxse,tcvat_ybnsr_fb1#10#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#10#kjqtfpxse,tcvat_ybnsr_fb1#10#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#11#kjskzzszyfpxse,tcvat_ybnsr_fb1#11#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#11#kjqtfpxse,tcvat_ybnsr_fb1#11#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#12#kjskzzszyfpxse,tcvat_ybnsr_fb1#12#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#12#kjqtfpxse,tcvat_ybnsr_fb1#12#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#13#kjskzzszyfpxse,tcvat_ybnsr_fb1#13#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#13#kjqtfpxse,tcvat_ybnsr_fb1#13#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#20#kjskzzszyfpxse,tcvat_ybnsr_fb1#20#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#20#kjqtfpxse,tcvat_ybnsr_fb1#20#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#21#kjskzzszyfpxse,tcvat_ybnsr_fb1#21#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#21#kjqtfpxse,tcvat_ybnsr_fb1#21#kjqtfpxxynse",
            "tcvat_ybnsr_fb1#16#kjqtfpxse",
            "tcvat_ybnsr_fb1#17#kjqtfpxse",
            "tcvat_ybnsr_fb1#18#kjskzzszyfpxse,tcvat_ybnsr_fb1#18#kjskzzszyfpxxynse,tcvat_ybnsr_fb1#18#kjqtfpxse",
            "tcvat_ybnsr_fb1#19#kjqtfpxse",
            "tcvat_ybnsr_fb2#2#fs,tcvat_ybnsr_fb2#2#je,tcvat_ybnsr_fb2#2#se",
            "tcvat_ybnsr_fb2#3#fs,tcvat_ybnsr_fb2#3#je,tcvat_ybnsr_fb2#3#se",
            "tcvat_ybnsr_fb2#5#fs,tcvat_ybnsr_fb2#5#je,tcvat_ybnsr_fb2#5#se",
            "tcvat_ybnsr_fb2#6#fs,tcvat_ybnsr_fb2#6#je,tcvat_ybnsr_fb2#6#se",
            "tcvat_ybnsr_fb2#7#fs,tcvat_ybnsr_fb2#7#se",
            "tcvat_ybnsr_fb2#37#se",
            "tcvat_ybnsr_fb2#8#fs,tcvat_ybnsr_fb2#8#je,tcvat_ybnsr_fb2#8#se",
            "tcvat_ybnsr_fb2#9#fs,tcvat_ybnsr_fb2#9#je,tcvat_ybnsr_fb2#9#se",
            "tcvat_ybnsr_fb2#10#fs,tcvat_ybnsr_fb2#10#je,tcvat_ybnsr_fb2#10#se",
            "tcvat_ybnsr_fb2#11#se",
            "tcvat_ybnsr_fb2#14#se",
            "tcvat_ybnsr_fb2#15#se",
            "tcvat_ybnsr_fb2#16#se",
            "tcvat_ybnsr_fb2#17#se",
            "tcvat_ybnsr_fb2#18#se",
            "tcvat_ybnsr_fb2#19#se",
            "tcvat_ybnsr_fb2#20#se",
            "tcvat_ybnsr_fb2#21#se",
            "tcvat_ybnsr_fb2#22#se",
            "tcvat_ybnsr_fb2#23a#se",
            "tcvat_ybnsr_fb2#23#se",
            "tcvat_ybnsr_fb2#25#fs,tcvat_ybnsr_fb2#25#je,tcvat_ybnsr_fb2#25#se",
            "tcvat_ybnsr_fb2#26#fs,tcvat_ybnsr_fb2#26#je,tcvat_ybnsr_fb2#26#se",
            "tcvat_ybnsr_fb2#27#fs,tcvat_ybnsr_fb2#27#je,tcvat_ybnsr_fb2#27#se",
            "tcvat_ybnsr_fb2#28#fs,tcvat_ybnsr_fb2#28#je,tcvat_ybnsr_fb2#28#se",
            "tcvat_ybnsr_fb2#30#fs,tcvat_ybnsr_fb2#30#je,tcvat_ybnsr_fb2#30#se",
            "tcvat_ybnsr_fb2#31#fs,tcvat_ybnsr_fb2#31#je,tcvat_ybnsr_fb2#31#se",
            "tcvat_ybnsr_fb2#32#fs,tcvat_ybnsr_fb2#32#je,tcvat_ybnsr_fb2#32#se",
            "tcvat_ybnsr_fb2#33#fs,tcvat_ybnsr_fb2#33#je,tcvat_ybnsr_fb2#33#se",
            "tcvat_sb_fjsf#1#mdse",
            "tcvat_ybnsr_zb#1#mdtytse"));


    /**
     * Read by updateDeclareRule with a rule entry's amount-field id; for example id
     * 1916656700430326794 turns the row name tcvat_ybnsr_fb2#7 into the cell key
     * tcvat_ybnsr_fb2#7#se.
     */
    private final Map<Long, String> map = new HashMap<>(10);

    {
        //金额字段id -> 单元格 cellkey 后缀
        map.put(1916656700430326788L, "#kjskzzszyfpxse");
        map.put(1916656700430326789L, "#kjskzzszyfpxxynse");
        map.put(1916656700430326790L, "#kjqtfpxse");
        map.put(1916656700430326791L, "#kjqtfpxxynse");
        map.put(1916656700430326792L, "#fs");
        map.put(1916656700430326793L, "#je");
        map.put(1916656700430326794L, "#se");
    }


    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Any Throwable from update() is caught here, so a failed migration is reported through the
     * returned result, with success false and a stack trace in the error info, instead of
     * propagating. Start and end entries, the latter with elapsed milliseconds, are logged either
     * way.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long l = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = String.valueOf(currentData) + '\n' + ERROR_INFO + '\n';
            info = String.valueOf(currentData) + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - l));
        // The accumulated logs, with the success or error text appended, become the result's log.
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }


    /**
     * Cell data is migrated before the rules. A RuntimeException from either step ends the run
     * here, so tables not yet reached stay untouched.
     */
    private void update() {
        //申报收集表升级
        updateDeclareSjyt();
        //申报收集表规则升级
        String selectSql = "select fid,fentryid,famountfield,ftable,ffconditionjson from %s where ftable = 1916656681010699264";
        String updateSql = "update %s set famountfield = ?,ffconditionjson = ? where fentryid = ?";
        String selectSql1 = "select fid,fentryid,famountfield,ftable,fconditionjson from %s where ftable = 1916656681010699264";
        String updateSql1 = "update %s set famountfield = ?,fconditionjson = ? where fentryid = ?";
        String selectSql2 = "select fid,fentryid,famountfield12,ftable12,fconditionjson from %s where ftable12 = 1916656681010699264";
        String updateSql2 = "update %s set famountfield12 = ?,fconditionjson = ? where fentryid = ?";
        String selectSql3 = "select fid,fentryid,famountfield2,ftable2,fconditionjson2 from %s where ftable2 = 1916656681010699264";
        String updateSql3 = "update %s set famountfield2 = ?,fconditionjson2 = ? where fentryid = ?";
        // Each call handles a group of tables that share one column layout.
        updateDeclareRule(Lists.newArrayList("t_tcvat_rule_entry",
                "t_tcvat_rule_mdts_ent",
                "t_tcvat_rule_deduct_entry"), selectSql, updateSql, "FFCONDITIONJSON", "FAMOUNTFIELD");
        updateDeclareRule(Lists.newArrayList("t_tcvat_rule_inc_qtbhs",
                "t_tcvat_rule_inc_qtse",
                "t_tcvat_rule_inc_wkpse",
                "t_tcvat_deduct_tax_entry",
                "t_tcvat_deduct_num_entry"), selectSql1, updateSql1, "FCONDITIONJSON", "FAMOUNTFIELD");
        updateDeclareRule(Lists.newArrayList("t_tcvat_income_entry"), selectSql2, updateSql2, "FCONDITIONJSON", "FAMOUNTFIELD12");
        updateDeclareRule(Lists.newArrayList("t_tcvat_income_tax_entry"), selectSql3, updateSql3, "FCONDITIONJSON2", "FAMOUNTFIELD2");
    }


    /**
     * Only rows with a blank cell key count as old-layout data. The new rows go into the same
     * table, and the old rows are not removed.
     */
    private void updateDeclareSjyt() {
        //查询是否有申报收集表
        if (DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_declare_sjyt")) {
            //判断升级后的表是否有数据
            String ifdataSql = "select forgid,fskssqq,fskssqz,fcreatetime,fsbbid,fsbbhmc,fkjskzzszyfpxse,fkjskzzszyfpxxynse,fkjqtfpxse,fkjqtfpxxynse,ffs,fje,fse from t_tcvat_declare_sjyt where fcellkey != '' and fcellkey != ' ' and fcellkey is not null";
            String querySql = "select forgid,fskssqq,fskssqz,fcreatetime,fsbbid,fsbbhmc,fkjskzzszyfpxse,fkjskzzszyfpxxynse,fkjqtfpxse,fkjqtfpxxynse,ffs,fje,fse from t_tcvat_declare_sjyt where fcellkey = '' or fcellkey = ' ' or fcellkey is null";
            // New rows carry only the org, period, creation time and report id, plus the cell key
            // and its single value; FSBBHMC and the per-column amounts are not copied.
            String addSql = "insert into t_tcvat_declare_sjyt (fid,forgid,fskssqq,fskssqz,fcreatetime,fsbbid,fcellkey,fvalue) values (?,?,?,?,?,?,?,?)";
            List<Map<String, Object>> needUpdates = DBUtils.query(ifdataSql);
            //已经加载完成新写的数据，无需重新加载
            if (EmptyCheckUtils.isNotEmpty(needUpdates)) {
                return;
            }
            List<Map<String, Object>> query = DBUtils.query(querySql);
            if (EmptyCheckUtils.isNotEmpty(query)) {
                List<Object[]> paramList = new ArrayList<>(10);
                // Seven ids are reserved per source row, and i advances once per inserted row.
                // Rows that match nothing, or yield fewer keys, leave ids unused. With at most
                // four keys per entry, the index stays inside the array.
                long[] ids = DB.genLongIds("tcvat_declare_sjyt", query.size() * 7);
                int i = 0;
                for (Map<String, Object> row : query) {
                    String fsbbhmc = (String) row.get("FSBBHMC");
                    if (StringUtil.isNotBlank(fsbbhmc)) {
                        // Matches by substring on the row name plus '#'. So tcvat_ybnsr_fb2#3
                        // finds the entry starting tcvat_ybnsr_fb2#3#fs but not the fb2#33 one. A
                        // row with no matching entry produces no new rows.
                        Optional<String> result = ZZSSJYT47.stream().filter(s -> s.contains(fsbbhmc + "#")).findFirst();
                        if (result.isPresent()) {
                            String[] split = result.get().split(",");
                            for (String s : split) {
                                long fpkid = ids[i];
                                Object forgid = row.get("FORGID");
                                Object fskssqq = row.get("FSKSSQQ");
                                Object fskssqz = row.get("FSKSSQZ");
                                Object fcreatetime = row.get("FCREATETIME");
                                Object fsbbid = row.get("FSBBID");
                                String[] parts = s.split("#");
                                String column = parts[parts.length - 1];
                                // The value comes from the old column named after the key's last
                                // part; kjqtfpxse reads FKJQTFPXSE. A row named tcvat_ybnsr_fb2#7
                                // thus yields two rows, #fs from FFS and #se from FSE.
                                Object fvalue = row.get("F" + column.toUpperCase());
                                // The select reads no FMDSE or FMDTYTSE column, so these two keys
                                // reuse FSE.
                                if ("tcvat_sb_fjsf#1#mdse".equals(s) || "tcvat_ybnsr_zb#1#mdtytse".equals(s)) {
                                    //这个单元需要从SE取值
                                    fvalue = row.get("FSE");
                                }
                                i++;
                                paramList.add(new Object[]{fpkid, forgid, fskssqq, fskssqz, fcreatetime, fsbbid, s, fvalue});
                            }
                        }
                    }
                }
                // Rows are inserted in one batch inside a TX.required block, and only when at
                // least one key was produced.
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    // A failed batch is rolled back and rethrown, so update() stops and the
                    // upgrade reports the failure.
                    try (TXHandle h = TX.required()) {
                        try {
                            DBUtils.executeBatch("taxc", addSql, paramList);
                        } catch (Throwable t) {
                            h.markRollback();
                            LOGGER.info("DeclareSjytDataUpgradeService FAILURE", t);
                            throw new RuntimeException(t);
                        }
                    }
                }
            }

        }
    }


    /**
     * For each existing table, rewrites every entry whose condition JSON filters on sbbhmc so that
     * it filters on cellkey with full cell keys. conditionJsonFieldName and amountFieldName are
     * the upper-case row keys matching the columns named in selectSql.
     */
    private void updateDeclareRule(List<String> tableNames, String selectSql, String updateSql, String conditionJsonFieldName, String amountFieldName) {
        for (String tableName : tableNames) {
            //查询表是否存在,如果不存在,直接跳过
            if (!DB.exitsTable(DBRoute.of("taxc"), tableName)) {
                continue;
            }
            List<Map<String, Object>> query = DBUtils.query(String.format(selectSql, tableName));
            if (EmptyCheckUtils.isNotEmpty(query)) {
                List<Object[]> paramList = new ArrayList<>(10);
                for (Map<String, Object> row : query) {
                    Object fentryid = row.get("FENTRYID");
                    String ffconditionjson = (String) row.get(conditionJsonFieldName);
                    if (StringUtil.isNotBlank(ffconditionjson)) {
                        JSONObject jsonObject = JSON.parseObject(ffconditionjson);
                        // A missing FilterRow or Value array is replaced by an empty one, so such
                        // conditions pass through unchanged.
                        JSONArray filterRows = jsonObject.getJSONArray("FilterRow") != null ? jsonObject.getJSONArray("FilterRow") : new JSONArray();
                        for (int i = 0; i < filterRows.size(); i++) {
                            JSONObject filterRow = filterRows.getJSONObject(i);
                            JSONArray values = filterRow.getJSONArray("Value") != null ? filterRow.getJSONArray("Value") : new JSONArray();
                            String fieldName = filterRow.getString("FieldName");
                            // The rename happens even when no value inside contains tcvat, so the
                            // field name can change while its values stay as they were.
                            if (StringUtil.isNotBlank(fieldName) && "sbbhmc".equals(fieldName)) {
                                filterRow.put("FieldName", "cellkey");
                                for (int j = 0; j < values.size(); j++) {
                                    JSONObject value = values.getJSONObject(j);
                                    String val = value.getString("Value");
                                    // Only values containing tcvat are treated as row names; any
                                    // other value is kept.
                                    if (StringUtil.isNotBlank(val) && val.contains("tcvat")) {
                                        // The entry's amount-field id decides the suffix. An id
                                        // not in map leaves the value unchanged, unless one of the
                                        // two special rows below applies.
                                        long famountfield = (Long) row.get(amountFieldName);
                                        if (map.get(famountfield) != null) {
                                            String cellkey = val + map.get(famountfield);
                                            value.put("Value", cellkey);
                                        }
                                        //特定单元的 cellkey 修改
                                        if ("tcvat_sb_fjsf#1".equals(val)) {
                                            // These tests compare the original val. So for
                                            // tcvat_sb_fjsf#1 the result is tcvat_sb_fjsf#1#mdse
                                            // even if a map suffix was appended just above.
                                            String cellkey = val + "#mdse";
                                            value.put("Value", cellkey);
                                        } else if ("tcvat_ybnsr_zb#1".equals(val)) {
                                            String cellkey = val + "#mdtytse";
                                            value.put("Value", cellkey);
                                        }
                                    }
                                }

                            }
                        }
                        // Entries whose serialized JSON equals the stored text are not updated.
                        if (!ffconditionjson.equals(jsonObject.toString())) {
                            // Every updated entry gets the same fixed amount-field id, replacing
                            // the id that chose its suffix, together with the new JSON, matched by
                            // its entry id.
                            paramList.add(new Object[]{2207481952586559513L, jsonObject.toString(), fentryid});
                        }
                    }
                }
                if (EmptyCheckUtils.isNotEmpty(paramList)) {
                    try (TXHandle h = TX.required()) {
                        try {
                            // Each table's batch runs inside a TX.required block. A failure rolls
                            // it back and rethrows, so the loop stops and later tables are not
                            // processed.
                            DBUtils.executeBatch("taxc", String.format(updateSql, tableName), paramList);
                        } catch (Throwable t) {
                            h.markRollback();
                            LOGGER.info("DeclareSjytDataUpgradeService FAILURE", t);
                            throw new RuntimeException(t);
                        }
                    }
                }
            }
        }
    }

}
