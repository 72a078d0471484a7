/*
 * Runs an upgrade check that lists income rules whose tax-rate condition may be combined with the
 * wrong logic, without changing any data. check loads the localized word for tax rate and
 * substitutes it into QUERY_SQL. The query pulls entries from the four income entry tables whose
 * filter text mentions that word and whose condition JSON contains Logic "1". check then parses
 * each entry's FilterRow list and records the rule when the row just before the first later
 * taxrate row has Logic "1". beforeExecuteSqlWithResult returns everything collected in logs.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;

/**
 * 功能简述：升级检查, 检查是否存在税率或的情况 跑数, 需要检查日志中的治理规则清单, 人工查看SQL和条件逻辑
 */
public class IncomeRuleEntrySimUpgradeCheckService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(IncomeRuleEntrySimUpgradeCheckService.class);

    /**
     * Each union branch tags its rows with an entry-name literal. The where clause on c.flocaleid
     * drops any rule that has no zh_CN name row, despite the left join. {taxrateand} is a
     * placeholder that check replaces.
     */
    public static final  String QUERY_SQL="select distinct a.fid,a.fnumber,c.fname,b.entryname,b.fentryid,b.bname,b.fconditionjson\n" +
            "from t_tcvat_rule_income a inner join (\n" +
            "select  fid,fentryid,fname as bname,'ZYFPBHSSR' as entryname,fconditionjson as fconditionjson from t_tcvat_income_entry  where ffiltercondition like '%{taxrateand}%' and  fconditionjson like '%\"Logic\":\"1\"%'\n" +
            "union\n" +
            "select  fid,fentryid,fbizname2 as bname,'ZYFPSE' as entryname,fconditionjson2 as fconditionjson from t_tcvat_income_tax_entry  where ffiltercondition2 like '%{taxrateand}%' and  fconditionjson2 like '%\"Logic\":\"1\"%'\n" +
            "union\n" +
            "select  fid,fentryid,fbizname as bname,'QTFPBHSSR' as entryname,fconditionjson as fconditionjson from t_tcvat_rule_inc_qtbhs  where ffiltercondition like '%{taxrateand}%' and  fconditionjson like '%\"Logic\":\"1\"%'\n" +
            "union\n" +
            "select  fid,fentryid,fbizname as bname,'QTFPSE' as entryname,fconditionjson as fconditionjson from t_tcvat_rule_inc_qtse where ffiltercondition like '%{taxrateand}%' and  fconditionjson like '%\"Logic\":\"1\"%'\n" +
            ")  b on a.fid=b.fid\n" +
            "left join t_tcvat_rule_income_l  c on a.fid=c.fid where c.flocaleid='zh_CN'";
    @Override
    public void registerListener(EventObject e) {
        // Registers a click listener for the control named "upatedata".
        this.addClickListeners(new String[]{ "upatedata"});
        super.registerListener(e);
    }

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        String info = SUCCESS_INFO;
        try {
            // logs and currentData are inherited fields; logs is reset on every run.
            this.logs = new StringBuilder();
            check(logs);

        } catch (Throwable t) {
            // Whatever check appended to logs before the failure is still returned.
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        result.setLog(logs.toString());
        // Success is set to false on every path, with the collected log attached.
        result.setSuccess(false);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }



    private void check(StringBuilder logs) {
        // This localized text is what the filter column is matched against through LIKE.
        String insertTxt = ResManager.loadKDString("税率", "IncomeRuleEntrySimUpgradeCheckService_0", "taxc-tcvat");
        //替换
        String format = QUERY_SQL.replace("{taxrateand}",insertTxt);
        logs.append("execute query sql:").append("\n").append(format).append("\n");
        List<Map<String, Object>> result = DBUtils.query(format);
        ArrayList<String> numbers = new ArrayList<>(8);
        logs.append("Possible problematic rules are as follows:\n(fid,fnumber,fname,fentryname,fentryid,fbname)\n");
        for (Map<String, Object> map : result) {
            // toString requires these columns to be non-null, and a null raises an exception
            // caught in beforeExecuteSqlWithResult. BNAME and FCONDITIONJSON go through
            // String.valueOf, which turns a null into the text null.
            String fid = map.get("FID").toString();
            String fnumber = map.get("FNUMBER").toString();
            String fname = map.get("FNAME").toString();
            String fentryname = map.get("ENTRYNAME").toString();
            String fentryid = map.get("FENTRYID").toString();
            String fbname =String.valueOf(map.get("BNAME"));
            String fconditionjson = String.valueOf(map.get("FCONDITIONJSON"));

            HashMap<String, Object> fconditionjsonMap = (HashMap) JsonUtil.fromJson(fconditionjson, Map.class);
            List<Map<String,Object>> filterRow = (List) fconditionjsonMap.get("FilterRow");
            // Example: FilterRow [{FieldName:"x", Logic:"1"}, {FieldName:"taxrate"}] reaches i=1,
            // finds Logic "1" on the row before, and records the rule. A taxrate row at index 0
            // fails the i>0 test and does not end the loop.
            for (int i = 0; i < filterRow.size(); i++) {
                Map<String, Object> item = filterRow.get(i);
                if("taxrate".equals(item.get("FieldName"))&&(i >0)){
                    Map<String, Object> item0 = filterRow.get(i - 1);
                    if("1".equals(item0.get("Logic"))){
                        logs.append(fid).append(",");
                        logs.append(fnumber).append(",");
                        logs.append(fname).append(",");
                        logs.append(fentryname).append(",");
                        logs.append(fentryid).append(",");
                        logs.append(fbname).append("\n");
                        numbers.add(fnumber);
                    }
                    // The loop ends at the first taxrate row after index 0, whatever its
                    // predecessor holds, so each entry is logged at most once.
                    break;
                }
            }
        }
        logs.append("------------------------").append("\n");
        // The size counts matching entries, so a rule with two matching entries is counted twice
        // and its number appears twice.
        logs.append("Rule size:").append(numbers.size()).append("\n");
        logs.append("Rule numbers:").append("\n");
        String numberString = numbers.stream().collect(Collectors.joining(","));
        logs.append(numberString).append("\n");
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
