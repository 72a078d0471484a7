/*
 * Carries one row between the query and the per-row hooks; both fields start null and are plain
 * settable references.
 */
package kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args;

import java.util.List;

import kd.bos.algo.Row;

/**
 * One result row of a tag list query: the source row it was built from and the values to show,
 * in column order. Plugins may change the values in place.
 */
public class AfterQueryDataSetFieldDataArgs {

    private Row oneRowOfDataSet;

    private List<Object> dataShowList;

    public Row getOneRowOfDataSet() {
        return oneRowOfDataSet;
    }

    public void setOneRowOfDataSet(Row oneRowOfDataSet) {
        this.oneRowOfDataSet = oneRowOfDataSet;
    }

    /**
     * Returns the held list itself, so edits a hook makes are seen by whoever reads the args
     * afterward.
     */
    public List<Object> getDataShowList() {
        return dataShowList;
    }

    public void setDataShowList(List<Object> dataShowList) {
        this.dataShowList = dataShowList;
    }
}
