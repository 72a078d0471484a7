/*
 * Passes the user's filter items into the filter hook and collects the query filters it produces,
 * in a list owned by the args.
 */
package kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;

/**
 * The common filter items of the tag list as the user set them, and the query filters the
 * plugins build from them.
 */
public class BeforeQueryChangeCommonFilterArgs {

    private List<FilterItemInfo> commonFilterItemList;

    /**
     * Starts empty and has no setter; hooks add to the list the getter returns.
     */
    private List<QFilter> commonFilterList = new ArrayList<>();

    public BeforeQueryChangeCommonFilterArgs(List<FilterItemInfo> commonFilterItemList) {
        this.commonFilterItemList = commonFilterItemList;
    }

    public List<FilterItemInfo> getCommonFilterItemList() {
        return commonFilterItemList;
    }

    public List<QFilter> getCommonFilterList() {
        return commonFilterList;
    }
}
