// Stand-in for the shared tax library's exchange rate helper (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ExrateConvertHelper {

    /**
     * The exchange rate a rule setting asks for, in force for the month: exratejson is
     * {"exratetable": id, "orgcur": source currency id, "cur": target currency id,
     *  "exratedate": "begin" | "end"} (the rate on the month's first or, by default, last day).
     * Rates are stored in bd_exrate_tree (exctable, orgcur, cur, excval, effectdate, expirydate;
     * the latest effective one wins). Zero when none applies, which callers read as no conversion.
     */
    public static BigDecimal calcExrate(String exratejson, Date firstDayOfMonth, Date lastDayOfMonth) {
        if (exratejson == null || !exratejson.trim().startsWith("{")) {
            return BigDecimal.ZERO;
        }
        JSONObject config = JSON.parseObject(exratejson);
        Date date = "begin".equals(config.getString("exratedate")) ? firstDayOfMonth : lastDayOfMonth;
        List<QFilter> filters = new ArrayList<>();
        if (config.get("exratetable") != null) {
            filters.add(new QFilter("exctable", "=", config.get("exratetable")));
        }
        if (config.get("orgcur") != null) {
            filters.add(new QFilter("orgcur", "=", config.get("orgcur")));
        }
        if (config.get("cur") != null) {
            filters.add(new QFilter("cur", "=", config.get("cur")));
        }
        filters.add(new QFilter("effectdate", "<=", date));
        filters.add(new QFilter("expirydate", "is null", null).or(new QFilter("expirydate", ">=", date)));
        List<DynamicObject> rates = QueryServiceHelper.query("bd_exrate_tree", "excval,effectdate", filters.toArray(new QFilter[0]), "effectdate desc");
        return rates.isEmpty() ? BigDecimal.ZERO : rates.get(0).getBigDecimal("excval");
    }
}
