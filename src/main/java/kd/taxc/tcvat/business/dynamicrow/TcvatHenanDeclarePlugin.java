/*
 * Computes the opening balance of a Henan reduction row from extend parameters. It first turns the
 * previous closing balance into a BigDecimal. Only when both the previous return id and this
 * period's start date are present does it look up the previous return's period end. Any missing
 * input, or a previous return without an end date, falls back to the previous balance.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 河南模板减免税明细表期初余额处理
 *
 * The three limited-amount reductions of the Henan template are annual quotas: their balance is
 * carried from the previous return only inside one calendar year. When the previous return
 * (extend param "presbbid") ended in an earlier year than this period starts ("startdate"), the
 * opening balance is 0; otherwise last period's closing balance ("sqqmye") is kept.
 */
public class TcvatHenanDeclarePlugin {

    private static final Log logger = LogFactory.getLog(TcvatHenanDeclarePlugin.class);

    public BigDecimal query(Map<String, Object> extendParams) {
        Object value = extendParams.get("sqqmye");
        // A BigDecimal is used as is, null becomes 0, and any other value is parsed from its text,
        // e.g. "12.50" or the Double 3.0 as "3.0". Text that is not a number throws
        // NumberFormatException.
        BigDecimal sqqmye = value instanceof BigDecimal ? (BigDecimal) value
                : (value == null ? BigDecimal.ZERO : new BigDecimal(value.toString()));
        // Both values are cast to String, so a non-string value here throws ClassCastException.
        String preSbbid = (String) extendParams.get("presbbid");
        String startdate = (String) extendParams.get("startdate");
        if (StringUtil.isBlank(preSbbid) || StringUtil.isBlank(startdate)) {
            return sqqmye;
        }
        // presbbid must be numeric text, or Long.valueOf throws.
        DynamicObject preDeclare = QueryServiceHelper.queryOne("tcvat_nsrxx", "id,skssqz",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(preSbbid))});
        if (preDeclare == null || preDeclare.getDate("skssqz") == null) {
            return sqqmye;
        }
        // The cut-off is January 1 of the year the period starts in. A previous return ending on
        // December 31 of the prior year is before it and gives 0, while one ending in February of
        // the same year keeps sqqmye.
        if (preDeclare.getDate("skssqz").before(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(startdate)))) {
            // judgeHenanMc is only logged here and plays no part in the result.
            logger.info("Henan opening balance reset for swsxdm " + extendParams.get("judgeHenanMc"));
            return BigDecimal.ZERO;
        }
        return sqqmye;
    }
}
