package kd.taxc.tcvat.business.service.engine.impl.service;

import java.util.Date;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;

public class EngineService {
    /**
     * @Description 日期范围过滤器
     * @param skssqq: 申报所属期起
     * @param skssqz: 申报所属期止
     * @param fieldName: 比较字段名称，宜为结构项，该结构项包含startdate,enddate字段
     * @return {@link Predicate<DynamicObject>}
     */
    public Predicate<DynamicObject> dateRangePredicate(Date skssqq, Date skssqz, String fieldName) {
        // Rows whose fieldName structure is null never pass. Otherwise the structure's own
        // startdate and enddate decide the result through validDate.
        return rule -> {
            DynamicObject typeObj = rule.getDynamicObject(fieldName);
            if (null == typeObj) {
                return false;
            }
            Date startdate = typeObj.getDate("startdate");
            Date enddate = typeObj.getDate("enddate");
            return validDate(skssqq, skssqz, startdate, enddate);
        };
    }

    /**
     * @Description 是否在日期范围内
     * <p>
     * startdate、enddate均为空时有效；仅startdate为空时无效
     * enddate为空时：startdate <= skssqq <= skssqz
     * 否则：skssqq >= startdate && skssqz <= enddate && skssqq < skssqz
     * @param skssqq: 申报所属期起
     * @param skssqz: 申报所属期止
     * @param startdate: 生效起
     * @param enddate: 生效止
     * @return {@link boolean}
     */
    public boolean validDate(Date skssqq, Date skssqz, Date startdate, Date enddate) {
        // The branches run in order and the first match wins. A rule with enddate set but no
        // startdate is therefore rejected before any period comparison.
        boolean isEffective = false;
        if (null == startdate && null == enddate) {
            isEffective = true;
        } else if (null == startdate) {
            isEffective = false;
        } else if (null == enddate && !skssqq.before(startdate) && !skssqq.after(skssqz)) {
            isEffective = true;
        } else if (!skssqq.before(startdate) && !skssqz.after(enddate) && skssqq.before(skssqz)) {
            // 属于当前规则
            isEffective = true;
        }
        return isEffective;
    }
}
