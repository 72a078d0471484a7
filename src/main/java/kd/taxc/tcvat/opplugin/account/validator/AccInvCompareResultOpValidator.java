/*
 * Checks save operations on account-invoice comparison result bills: it rejects a bill whose entry
 * collections are all empty, then fails the bill if another bill of the same entity, organization
 * and scene has an overlapping date range. validate() runs both checks for each data entity and
 * hands the overlap query to isEffective. isEffective queries by the validator's entityKey, so the
 * same check serves whichever entity the validator is attached to.
 */
package kd.taxc.tcvat.opplugin.account.validator;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description 账票比对结果保存
 */
public class AccInvCompareResultOpValidator extends AbstractValidator {

    private static final String entry = "entryentity";
    /**
     * Suffixes appended to "entryentity" to name the entry collections to check; the empty suffix
     * gives "entryentity" itself, so five collections in all.
     */
    private static final List<String> suffixList = Arrays.asList("", "1", "2", "3", "4");

    @Override
    public void validate() {
        String operateKey = getOperateKey();

        if("save".equals(operateKey)){
            List<String> suffix = suffixList;
            if("tcvat_in_accinv_comp".equals(entityKey)){
                // For tcvat_in_accinv_comp only the first three collections are checked: "", "1"
                // and "2".
                suffix = suffixList.subList(0, 3);
            }
            // Copied into an effectively final variable so the lambda below can capture it.
            List<String> finalSuffix = suffix;
            Arrays.stream(dataEntities).forEach(entity -> {
                DynamicObject d = entity.getDataEntity();

                boolean allEmpty = finalSuffix.stream().allMatch(x -> CollectionUtils.isEmpty(d.getDynamicObjectCollection(entry + x)));
                if(allEmpty){
                    addErrorMessage(entity, ResManager.loadKDString("无可保存的账票比对结果。", "AccInvCompareResultOp_0", "taxc-tcvat", new Object[0]));
                    // This return leaves the lambda for this entity only; the next entity is still
                    // checked, and an empty bill skips the overlap query.
                    return;
                }

                Long orgId = d.getLong("org.id");
                Date startdate = d.getDate("startdate");
                Date enddate = d.getDate("enddate");

                // Excluding the bill's own id stops a re-save of an existing bill from colliding
                // with itself.
                QFilter idQFilter = new QFilter("id", "!=", d.get("id"));
                QFilter orgQFilter = new QFilter("org", "=", orgId);
                Long typeId = d.getLong("wfsceneid.id");
                String typeName = d.getString("wfsceneid.name");
                QFilter typeQFilter = new QFilter("wfsceneid", "=", typeId);
                boolean isEffective = isEffective(startdate, enddate, new QFilter[]{idQFilter, orgQFilter, typeQFilter});
                if(isEffective){
                    addFatalErrorMessage(entity, String.format(ResManager.loadKDString("当前税务组织已存在对应属期“%s”的比对结果单，不能重复生成。", "AccInvCompareResultOp_1", "taxc-tcvat"), typeName));
                }

            });
        }
    }

    /**
     * 判断日期范围是否与已存在记录的日期范围重叠
     * @param startdate
     * @param enddate
     * @param qFilters
     * @return
     */
    private boolean isEffective(Date startdate, Date enddate, QFilter[] qFilters){
        boolean isEffective = false;
        DynamicObjectCollection colls = QueryServiceHelper.query(entityKey, "id,startdate,enddate", qFilters);
        for(DynamicObject exist : colls){
            Date existStart = exist.getDate("startdate");
            Date existEnd = exist.getDate("enddate");
            // Ranges overlap when the new start falls inside the existing range or the existing
            // start falls inside the new range; together these catch either order. For example,
            // existing January–March and new February–April match on the first test.
            if(DateUtils.isEffectiveDate(startdate, existStart, existEnd) || DateUtils.isEffectiveDate(existStart, startdate, enddate)){
                isEffective = true;
                break;
            }
        }
        return isEffective;
    }
}
