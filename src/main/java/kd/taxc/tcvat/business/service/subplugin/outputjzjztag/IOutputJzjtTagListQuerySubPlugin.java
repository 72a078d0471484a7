package kd.taxc.tcvat.business.service.subplugin.outputjzjztag;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.entity.report.FilterInfo;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.AfterQueryDataSetFieldDataArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;

/**
 * Extension point of the output invoice jzjt sign list query. Every hook does nothing by default,
 * so an extension overrides only the steps it changes.
 */
public interface IOutputJzjtTagListQuerySubPlugin {

    /**
     * Called after the standard filters are sorted into filterMap; extra filters go to ekFilter and
     * run on the finished rows, by their column names.
     */
    default void AfterFillQueryFilters(FilterInfo filterInfo, Map<String, List<QFilter>> filterMap, List<QFilter> ekFilter) {
    }

    /**
     * Supplies the result columns: names and data types, paired by position.
     */
    default void beforeQuerySetFieldsAndDataTypes(BeforeQuerySetFieldsAndDataTypesArgs args) {
    }

    /**
     * Called once per result row; the row's values may be changed in place.
     */
    default void afterQueryDataSetFieldData(AfterQueryDataSetFieldDataArgs args) {
    }

    /**
     * Called once with all result rows and the columns; rows and columns may be changed in place.
     */
    default void afterQueryDataSetFieldDataBatch(Collection<List<Object>> dataRows, List<String> fieldNameList, List<DataType> dataTypeList) {
    }
}
