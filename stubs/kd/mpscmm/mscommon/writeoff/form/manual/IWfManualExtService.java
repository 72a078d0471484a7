// Stand-in for the write-off application's manual write-off extension point: the hooks a form plugin implements.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.orm.query.QFilter;

public interface IWfManualExtService {
    default void addBillFilter(String curEntryKey, String entityNumber, List<QFilter> billFilters, Map<String, Object> pageDataMap) {
    }

    default void dealFieldsValueByBiz(TableValueSetter tableValueSetter, String curEntryKey) {
    }
}
