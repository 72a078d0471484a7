// Stand-in for the host platform's filter builder (kd.bos): turns a saved filter condition into one query filter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

/**
 * Each row becomes field op value(s): the compare type's operator (CompareTypeEnum), or for an unknown
 * type "=" with one value and "in" with several. Rows join left to right with and/or; brackets are
 * not read. Values stay the stored text.
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    public void buildFilter() {
        qFilter = null;
        if (condition == null) {
            return;
        }
        for (FilterCondition.SimpleFilterRow row : condition.getFilterRow()) {
            List<Object> values = new ArrayList<>();
            for (FilterCondition.FilterValue v : row.getValue()) {
                values.add(v.getValue());
            }
            String cp = CompareTypeEnum.operatorOf(row.getCompareType(), values.size());
            QFilter f = new QFilter(row.getFieldName(), cp, "in".equals(cp) ? values : (values.isEmpty() ? null : values.get(0)));
            if (qFilter == null) {
                qFilter = f;
            } else if ("1".equals(row.getLogic())) {
                qFilter = qFilter.or(f);
            } else {
                qFilter = qFilter.and(f);
            }
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }
}
