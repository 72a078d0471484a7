package kd.taxc.tcvat.business.service.subplugin.inputjzjztag;

import java.util.List;

import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.AfterQueryDataSetFieldDataArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQueryChangeCommonFilterArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;

/**
 * Extension point of the input jzjt tag list query. Every hook does nothing by default, so an
 * extension overrides only the steps it changes.
 */
public interface IInputJzjtTagListQuerySubPlugin {

    /**
     * Supplies the result columns: names and data types, paired by position.
     */
    default void beforeQuerySetFieldsAndDataTypes(BeforeQuerySetFieldsAndDataTypesArgs args) {
    }

    /**
     * Adds the keys of the filter-plan fields the query understands.
     */
    default void beforeQueryBuildPlanFilterKey(List<String> queryPlanFieldList) {
    }

    /**
     * Maps the common filter items onto query filters.
     */
    default void beforeQueryChangeCommonFilter(BeforeQueryChangeCommonFilterArgs args) {
    }

    /**
     * Called once per result row; the row's values may be changed in place.
     */
    default void afterQueryDataSetFieldData(AfterQueryDataSetFieldDataArgs args) {
    }
}
