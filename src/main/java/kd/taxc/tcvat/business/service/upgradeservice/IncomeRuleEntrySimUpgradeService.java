/*
 * Upgrade step that fills tax-rate data into income rule entry tables from each rule header's tax
 * rate. It first checks that every table named by IncomeRuleEntryEnum exists, along with the
 * income rule and tax-rate tables, and stops after one error log if any is missing. update1 then
 * appends a tax-rate filter row to the text and JSON filter conditions of entries whose data
 * source is sim_vatinvoice or sim_vatinvoice_vehicles. update3 writes the header's numeric rate
 * into entries whose rate field is still 0. Both turn a header's rate id into a label such as
 * "13%" through the tax-rate table, then into a decimal through percentageMap, and write their
 * batches inside their own TX.requiresNew block.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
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
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class IncomeRuleEntrySimUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(IncomeRuleInvoiceentityUpgradeService.class);

    /**
     * Maps a rate label, as stored in the tax-rate table's number column, to the decimal text
     * written into rate fields and filter JSON, e.g. "1.5%" to "0.015"; in this class it is read
     * through getHeadTaxRateValue.
     */
    public static final HashMap<String, String> percentageMap = new HashMap<>();

    static {
        percentageMap.put("0%","0");
        percentageMap.put("1%","0.01");
        percentageMap.put("3%","0.03");
        percentageMap.put("5%","0.05");
        percentageMap.put("6%", "0.06");
        percentageMap.put("9%", "0.09");
        percentageMap.put("10%", "0.10");
        percentageMap.put("11%", "0.11");
        percentageMap.put("13%", "0.13");
        percentageMap.put("15%", "0.15");
        percentageMap.put("16%", "0.16");
        percentageMap.put("17%", "0.17");
        percentageMap.put("1.5%","0.015");
    }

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

        addLog(INFO, "DATA UPGRADE START");

        // 开始执行时间
        long startTime = System.currentTimeMillis();

        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }

        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", (System.currentTimeMillis() - startTime)));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);

        return result;
    }

    /**
     * A missing table ends the step with an error log and no writes; this return is not an
     * exception, so beforeExecuteSqlWithResult still reports success in that case.
     */
    private void update() {
        //判断表字段是否存在
        for (IncomeRuleEntryEnum anEnum : IncomeRuleEntryEnum.values()) {
            if (!DB.exitsTable(DBRoute.of("taxc"), anEnum.getTable())){
                addLog(ERROR, anEnum.getTable().toUpperCase() + " Table or Column not exist !");
                return;
            }

        }
        List<String> list = Arrays.asList("t_tcvat_rule_income","t_tpo_tcvat_taxrates");
        for (String table : list) {
           if (!DB.exitsTable(DBRoute.of("taxc"), table)) {
                addLog(ERROR, table.toUpperCase() + " Table or Column not exist !");
                return;
            }
        }
        // update1 and update3 change different columns (text and JSON versus rate) and each uses
        // its own transaction handle; an exception thrown from update1 stops update3 from running
        // at all.
        update1();
        update3();
    }

    /**
     * Builds all four batches first, then runs only the non-empty ones, each as "set rate=? where
     * fentryid=?" against its own table.
     */
    private void update3() {
        Map<String, String> taxrateId2Number = queryTaxRateBaseData();
        ArrayList<Object[]> paramList = buildParams3(taxrateId2Number,  IncomeRuleEntryEnum.invoiceentity);
        ArrayList<Object[]> paramList1 = buildParams3(taxrateId2Number,  IncomeRuleEntryEnum.entryentity1);
        ArrayList<Object[]> paramList2 = buildParams3(taxrateId2Number,  IncomeRuleEntryEnum.entryentity2);
        ArrayList<Object[]> paramList11 = buildParams3(taxrateId2Number,  IncomeRuleEntryEnum.entryentity11);

        // The four batches share one handle; an exception in any of them marks it for rollback and
        // is rethrown wrapped in a RuntimeException, which reaches the Throwable catch in
        // beforeExecuteSqlWithResult.
        try (TXHandle h = TX.requiresNew()) {
            try {
                //当有要修改的单号时，才执行批量修改
                if (paramList.size()  > 0) {
                    String updsql = String.format("update %s set %s=? where fentryid=?;", IncomeRuleEntryEnum.invoiceentity.getTable(), IncomeRuleEntryEnum.invoiceentity.getRateField());
                    DBUtils.executeBatch(updsql, paramList);
                }
                if (paramList1.size()  > 0) {
                    String updsql = String.format("update %s set %s=? where fentryid=?;", IncomeRuleEntryEnum.entryentity1.getTable(), IncomeRuleEntryEnum.entryentity1.getRateField());
                    DBUtils.executeBatch(updsql, paramList1);
                }
                if (paramList2.size()  > 0) {
                    String updsql = String.format("update %s set %s=? where fentryid=?;", IncomeRuleEntryEnum.entryentity2.getTable(), IncomeRuleEntryEnum.entryentity2.getRateField());
                    DBUtils.executeBatch(updsql, paramList2);
                }
                if (paramList11.size()  > 0) {
                    String updsql = String.format("update %s set %s=? where fentryid=?;", IncomeRuleEntryEnum.entryentity11.getTable(), IncomeRuleEntryEnum.entryentity11.getRateField());
                    DBUtils.executeBatch(updsql, paramList11);
                }
            } catch (Exception ex) {
                LOGGER.error(ex);
                h.markRollback();
                throw new RuntimeException(ex);
            }
        }

    }

    /**
     * 拼接参数
     */
    private ArrayList<Object[]> buildParams3( Map<String, String> taxrateId2Number, IncomeRuleEntryEnum anEnum) {
        // Picks entries whose rate field is still 0 and whose data-type field is not 'zjqs',
        // joined to a header with a positive tax-rate id; rows that already hold a nonzero rate
        // are not selected, so running again leaves them untouched.
        String sql = "select b.ftaxrateid,a.fentryid from %s as a inner join t_tcvat_rule_income b on a.fid = b.fid and b.ftaxrateid > 0 where a.%s != 'zjqs' and a.%s = 0;";
        String format = String.format(sql, anEnum.getTable(), anEnum.getDataTypeField(), anEnum.getRateField());
        List<Map<String, Object>> query = DBUtils.query(format);
        ArrayList<Object[]> paramList = new ArrayList<>();
        if (null != query && query.size() > 0) {
            for (Map<String, Object> map : query) {
                String fentryid = String.valueOf(map.get("FENTRYID"));
                String ftaxrateid = String.valueOf(map.get("FTAXRATEID"));
                // A rate id with no row in the tax-rate table gives a null label, which
                // getHeadTaxRateValue turns into "0", so such an entry is written back as 0.
                // Example: label "9%" gives "0.09", and the row becomes {0.09, entryid}.
                String taxrateNumber = taxrateId2Number.get(ftaxrateid);
                Object taxRateValue = new BigDecimal(getHeadTaxRateValue(taxrateNumber));//税率值
                // Element order matches the placeholders: rate value first, entry id second.
                Object[] objects = {taxRateValue,Long.valueOf(fentryid)};
                paramList.add(objects);
            }
        }
        return paramList;
    }

    /**
     * Rebuilds the filter text and JSON of matching entries in each table, then writes every
     * non-empty batch through getUpdateSql inside one new transaction.
     */
    public void update1() {
        Map<String, String> taxrateId2Number = queryTaxRateBaseData();
        ArrayList<Object[]> paramList = buildParams1(IncomeRuleEntryEnum.invoiceentity, taxrateId2Number);
        ArrayList<Object[]> paramList2 = buildParams1(IncomeRuleEntryEnum.entryentity2, taxrateId2Number);
        ArrayList<Object[]> paramList1 = buildParams1(IncomeRuleEntryEnum.entryentity1, taxrateId2Number);
        ArrayList<Object[]> paramList11 = buildParams1(IncomeRuleEntryEnum.entryentity11, taxrateId2Number);
        //开启新事务
        try (TXHandle h = TX.requiresNew()) {
            try {
                //当有要修改的单号时，才执行批量修改
                if (paramList.size()  > 0) {
                    DBUtils.executeBatch(getUpdateSql(IncomeRuleEntryEnum.invoiceentity), paramList);
                }
                if (paramList2.size()  > 0) {
                    DBUtils.executeBatch(getUpdateSql(IncomeRuleEntryEnum.entryentity2), paramList2);
                }
                if (paramList1.size()  > 0) {
                    DBUtils.executeBatch(getUpdateSql(IncomeRuleEntryEnum.entryentity1), paramList1);
                }
                if (paramList11.size() > 0) {
                    DBUtils.executeBatch(getUpdateSql(IncomeRuleEntryEnum.entryentity11), paramList11);
                }
            } catch (Exception ex) {
                LOGGER.error(ex);
                h.markRollback();
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Both keys and values go through String.valueOf, the same way the builders convert
     * FTAXRATEID, so the lookup works whatever numeric type the id column returns.
     * Collectors.toMap throws IllegalStateException if two rows share an fid.
     */
    private Map<String, String> queryTaxRateBaseData() {
        List<Map<String, Object>> query = DBUtils.query("SELECT fid,fnumber FROM t_tpo_tcvat_taxrates where fid > 0");
        Map<String, String> collect = query.stream().collect(
                Collectors.toMap(
                        row -> String.valueOf(row.get("FID")),
                        row -> String.valueOf(row.get("FNUMBER"))
                )
        );
        return collect;
    }

    private static String getUpdateSql( IncomeRuleEntryEnum en) {
        // Placeholder order is text field, JSON field, then entry id, matching the arrays built in
        // buildParams1.
        return  String.format("update %s set %s=?, %s=? where fentryid=?;", en.getTable(), en.getTxtField(), en.getJsonField());
    }

    /**
     * Turns each row from getEntity1 into {new text, new JSON, entry id} for the batch update.
     */
    private ArrayList<Object[]> buildParams1( IncomeRuleEntryEnum incomeRuleEntryEnum, Map<String, String> taxrateId2Number) {
        List<Map<String, Object>> invoiceentity = getEntity1( incomeRuleEntryEnum);
        ArrayList<Object[]> paramList = new ArrayList<>();

        if(null != invoiceentity && invoiceentity.size() > 0){
            for (Map<String, Object> map : invoiceentity) {
                String fentryid = String.valueOf(map.get("FENTRYID"));
                String ftaxrateid = String.valueOf(map.get("FTAXRATEID"));
                String fentityname = String.valueOf(map.get("FENTITYNAME"));
                String taxrateNumber = taxrateId2Number.get(ftaxrateid);
                // Entries whose header rate id has no row in the tax-rate table are skipped and
                // keep their current condition.
                if (taxrateNumber == null) {
                    continue;
                }
                // The field names are upper-cased to match the result-row keys, which are read the
                // same way as FENTRYID and FTAXRATEID above.
                String ffiltercondition = String.valueOf(map.get(incomeRuleEntryEnum.getTxtField().toUpperCase()));
                String fconditionjson = String.valueOf(map.get(incomeRuleEntryEnum.getJsonField().toUpperCase()));
                String fdifferenceinvoice = String.valueOf(map.get(incomeRuleEntryEnum.getDifferenceinvoiceField().toUpperCase()));
                List<String> condition = condition1(taxrateNumber, fentityname, ffiltercondition, fconditionjson, fdifferenceinvoice);

                // A null result means the JSON for this entry could not be parsed or merged; only
                // that entry is skipped and the loop continues.
                if (condition != null) {
                    Object[] objects = {condition.get(0), condition.get(1),Long.valueOf(fentryid)};
                    paramList.add(objects);
                }
            }
        }

        return paramList;
    }

    /**
     * Chooses the tax-rate filter row for one entry, merges it into the stored condition, and
     * returns [new text, new JSON], or null when the JSON work fails.
     */
    private List<String> condition1(String taxrateNumber, String fentityname, String ffiltercondition, String fconditionjson, String fdifferenceinvoice) {
        String insertJson;
        String insertTxt;
        // The labels "13%" and "9%" get fixed IN lists for their rate groups (0.13/0.16/0.17 and
        // 0.09/0.10/0.11). In either case a difference-invoice flag of "1" on sim_vatinvoice adds
        // 0 to the list, because both conditions must hold.
        if(taxrateNumber.equals("13%")){
            if("1".equals(fdifferenceinvoice)  && "sim_vatinvoice".equals(fentityname)){
                insertJson = "{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"4UJY6VU/5IJ4\"},{\"_Type_\":\"FilterValue\",\"Value\":\"0.13\",\"Id\":\"4UJY6VU/5IJ4\"},{\"_Type_\":\"FilterValue\",\"Value\":\"0.16\",\"Id\":\"4UJY6VU/7=WJ\"},{\"_Type_\":\"FilterValue\",\"Value\":\"0.17\",\"Id\":\"4UJY6VU/5IJ5\"}],\"CompareType\":\"17\",\"Id\":\"4UJY6VU/7=WI\",\"Logic\":\"0\",\"FieldName\":\"taxrate\"}";
                insertTxt = ResManager.loadKDString("并且 税率 在…中 0%;13%；16%;17%   ", "IncomeRuleEntrySimUpgradeService_0", "taxc-tcvat", new Object[0]);
            }else {
                insertJson = "{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0.13\",\"Id\":\"4UJY6VU/5IJ4\"},{\"_Type_\":\"FilterValue\",\"Value\":\"0.16\",\"Id\":\"4UJY6VU/7=WJ\"},{\"_Type_\":\"FilterValue\",\"Value\":\"0.17\",\"Id\":\"4UJY6VU/5IJ5\"}],\"CompareType\":\"17\",\"Id\":\"4UJY6VU/7=WI\",\"Logic\":\"0\",\"FieldName\":\"taxrate\"}";
                insertTxt = ResManager.loadKDString("并且 税率 在…中 13%；16%;17%   ", "IncomeRuleEntrySimUpgradeService_1", "taxc-tcvat", new Object[0]);
            }
        }else if(taxrateNumber.equals("9%")){
            if("1".equals(fdifferenceinvoice)  && "sim_vatinvoice".equals(fentityname)){
                insertJson = "{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"4UJY6VU/5IJ4\"},{\"_Type_\":\"FilterValue\",\"Value\":\"0.09\",\"Id\":\"4UJY8QY2DHQU\"},{\"_Type_\":\"FilterValue\",\"Value\":\"0.10\",\"Id\":\"4UJY8QY2F=28\"},{\"_Type_\":\"FilterValue\",\"Value\":\"0.11\",\"Id\":\"4UJY8QY2DHQV\"}],\"CompareType\":\"17\",\"Id\":\"4UGYNM9G6AT9\",\"Logic\":\"0\",\"FieldName\":\"taxrate\"}";
                insertTxt = ResManager.loadKDString("并且 税率 在…中  0%;9%；10%；11%   ", "IncomeRuleEntrySimUpgradeService_2", "taxc-tcvat", new Object[0]);
            }else {
                insertJson = "{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0.09\",\"Id\":\"4UJY8QY2DHQU\"},{\"_Type_\":\"FilterValue\",\"Value\":\"0.10\",\"Id\":\"4UJY8QY2F=28\"},{\"_Type_\":\"FilterValue\",\"Value\":\"0.11\",\"Id\":\"4UJY8QY2DHQV\"}],\"CompareType\":\"17\",\"Id\":\"4UGYNM9G6AT9\",\"Logic\":\"0\",\"FieldName\":\"taxrate\"}";
                insertTxt = ResManager.loadKDString("并且 税率 在…中  9%；10%；11%   ", "IncomeRuleEntrySimUpgradeService_3", "taxc-tcvat", new Object[0]);
            }
        } else {
            // Any other label uses templates with {taxratevalue} and {taxratename} placeholders.
            // Example: "6%" with flag "1" on sim_vatinvoice gives an IN row with values 0 and 0.06
            // and text ending in 0%；6%. The label "0%" always takes the else branch and gets a
            // single equality row with value 0.
            if("1".equals(fdifferenceinvoice)  && "sim_vatinvoice".equals(fentityname) && !taxrateNumber.equals("0%")){
                insertJson = "{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"4UJY6VU/5IJ4\"},{\"_Type_\":\"FilterValue\",\"Value\":\"{taxratevalue}\",\"Id\":\"4UJY6VU/5IJ5\"}],\"CompareType\":\"17\",\"Id\":\"4UJY6VU/7=WI\",\"Logic\":\"0\",\"FieldName\":\"taxrate\"}";
                insertTxt = ResManager.loadKDString("并且 税率 在…中 0%；{taxratename}   ", "IncomeRuleEntrySimUpgradeService_4", "taxc-tcvat", new Object[0]);
            }else {
                insertJson = "{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"{taxratevalue}\",\"Id\":\"4UH222GK/S6S\"}],\"CompareType\":\"105\",\"Id\":\"4UGYNM9G6AT9\",\"Logic\":\"0\",\"FieldName\":\"taxrate\"}";
                insertTxt = ResManager.loadKDString("并且 税率 等于 {taxratename}  ", "IncomeRuleEntrySimUpgradeService_5", "taxc-tcvat", new Object[0]);
            }
            // Placeholders are filled only in this branch, because the fixed 13% and 9% templates
            // contain none. A label missing from percentageMap gets the value "0" here while the
            // text still shows the label.
            String taxRateValue = getHeadTaxRateValue(taxrateNumber);
            insertTxt = insertTxt.replace("{taxratename}", taxrateNumber);
            insertJson = insertJson.replace("{taxratevalue}", taxRateValue);
        }

        String newTxt;
        String newJson;
        // Any exception in parsing or merging turns into a null return. That includes malformed
        // stored JSON, and a stored condition with no FilterRow key, where changeLastOr is then
        // given null and throws.
        try {
            HashMap<String, Object> insertJsonMap = (HashMap<String, Object>)JsonUtil.fromJson(insertJson, Map.class);
            // If a condition is already stored, the new row is appended to its FilterRow list
            // after changeLastOr, and the text gains the 并且 clause after three spaces. If none is
            // stored, a fresh FilterCondition holding only the new row is used, and 并且 is removed
            // from the text because nothing comes before it.
            if (StringUtil.isNotEmpty(fconditionjson)){
                //1.修改过滤条件描述
                newTxt = ffiltercondition + "   " + insertTxt;
                //2.修改过滤条件json
                //2.1 json 转成map 对转成的map操作, 把map转成json字符串
                HashMap<String, Object> fconditionjsonMap = (HashMap<String, Object>)JsonUtil.fromJson(fconditionjson, Map.class);
                //2.2获取filterRow对应的value
                List<Map<String, Object>> filterRow = (List<Map<String, Object>>)fconditionjsonMap.get("FilterRow");
                //2.3去掉过滤条件集合最后一个值得逻辑值
                changeLastOr(filterRow);
                //2.4 追加上逻辑修改和过滤条件json
                filterRow.add(insertJsonMap);
                //2.5 map转json
                newJson = JsonUtil.toJson(fconditionjsonMap);
            }else {
                //1.修改过滤条件描述
                newTxt = insertTxt.replace(ResManager.loadKDString("并且", "IncomeRuleEntrySimUpgradeService_7", "taxc-tcvat", new Object[0]), "");
                //2.修改过滤条件json
                //2.1 json 转成map 对转成的map操作, 把map转成json字符串
                //2.2初始化这一行json
                HashMap<String, Object> fconditionjsonMap = (HashMap<String, Object>)JsonUtil.fromJson("{\"_Type_\":\"FilterCondition\",\"FilterRow\":[]}", Map.class);
                //2.3获取filterRow对应的value
                List<Map<String, Object>> filterRow = (List<Map<String, Object>>)fconditionjsonMap.get("FilterRow");
                //2.4 追加过滤条件json
                filterRow.add(insertJsonMap);
                //2.5 map转json
                newJson = JsonUtil.toJson(fconditionjsonMap);
            }
        } catch (Exception e) {
            // Logs the entity name, the stored JSON and the template so the skipped entry can be
            // traced.
            LOGGER.error("json转换异常,{}---{}---{}", fentityname, fconditionjson, insertJson );
            LOGGER.error(e);
            return null;
        }
        // The order text, then JSON, is what buildParams1 reads as condition.get(0) and
        // condition.get(1).
        return Arrays.asList(newTxt, newJson);
    }

    /**
     * Sets the last existing row's Logic from "1" to "0", the same value every inserted row
     * carries next to its 并且 text, so the old rows and the new tax-rate row are joined
     * consistently. An empty list is left as it is.
     */
    private void changeLastOr(List<Map<String, Object>> filterRow) {
        if (filterRow.size() > 0) {
            Map<String, Object> lastMap = filterRow.get(filterRow.size() - 1);
            if ("1".equals(lastMap.get("Logic"))) {
                lastMap.put("Logic", "0");
            }
        }
    }

    /**
     * Selects text, JSON and difference-invoice columns for entries whose data-source link
     * (getTableField) points at one of the two sim invoice entities and whose header has a
     * positive tax-rate id.
     */
    private List<Map<String, Object>> getEntity1( IncomeRuleEntryEnum incomeRuleEntryEnum) {
        String sql = "select a.fentryid,c.fentityname,a.%s,a.%s,b.ftaxrateid,a.%s from %s as a " +
                "inner join t_tcvat_rule_income b on a.fid = b.fid and b.ftaxrateid > 0 " +
                "inner join t_tctb_datasource c on a.%s = c.fid and c.fentityname in ('sim_vatinvoice','sim_vatinvoice_vehicles') where a.%s ";
        String format = String.format(sql, incomeRuleEntryEnum.getTxtField(), incomeRuleEntryEnum.getJsonField(), incomeRuleEntryEnum.getDifferenceinvoiceField(),
                incomeRuleEntryEnum.getTable(), incomeRuleEntryEnum.getTableField(), incomeRuleEntryEnum.getTxtField());
        // The localized NOT LIKE suffix drops entries whose text already mentions the tax rate,
        // which includes text written by an earlier run of update1, so reruns do not append twice.
        // A null text column also fails NOT LIKE under SQL null rules and is excluded.
        String suffix = ResManager.loadKDString("not like '%税率 %';", "IncomeRuleEntrySimUpgradeService_6", "taxc-tcvat", new Object[0]);
        List<Map<String, Object>> query = DBUtils.query(format + "  " + suffix);
        return query;
    }

    /**
     * Returns the decimal text for a rate label, or "0" when the label is null or not in
     * percentageMap. Every value it can return is a plain decimal string, so new BigDecimal in
     * buildParams3 can parse it.
     */
    private String getHeadTaxRateValue(String number) {
        try{
            if (null != number){
                return percentageMap.getOrDefault(number, "0");
            }
        }catch (NumberFormatException ex){
            LOGGER.info("IncomeRulePlugin:" + number + ex.getMessage());
        }
        return "0";
    }
}
