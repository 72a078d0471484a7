/*
 * Collects the column definitions that hooks add; the i-th name pairs with the i-th data type, so
 * both lists must grow by the same count.
 */
package kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;

/**
 * The columns of a tag list result: field names and their data types, paired by position. Both
 * lists start empty and are filled by the plugins.
 */
public class BeforeQuerySetFieldsAndDataTypesArgs {

    /**
     * Final with no setters, so hooks can only add to these lists.
     */
    private final List<String> fieldNameList = new ArrayList<>();

    private final List<DataType> dataTypeList = new ArrayList<>();

    public List<String> getFieldNameList() {
        return fieldNameList;
    }

    public List<DataType> getDataTypeList() {
        return dataTypeList;
    }
}
