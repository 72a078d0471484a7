/*
 * Fills in the standard 21 columns of the output invoice jzjt sign list by appending names and
 * matching data types to the args in the same order.
 */
package kd.taxc.tcvat.business.service.subplugin.outputjzjztag.impl;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;
import kd.taxc.tcvat.business.service.subplugin.outputjzjztag.IOutputJzjtTagListQuerySubPlugin;

/**
 * Standard columns of the output invoice jzjt sign list. The other hooks keep their empty
 * defaults.
 */
public class DefaultOutputJzjtTagListQuerySubPlugin implements IOutputJzjtTagListQuerySubPlugin {

    /**
     * addAll appends, so if other hooks filled the lists first, these columns follow theirs; the
     * name and type lists stay aligned only if every hook adds to both equally.
     */
    @Override
    public void beforeQuerySetFieldsAndDataTypes(BeforeQuerySetFieldsAndDataTypesArgs args) {
        // 21 columns in the order the query service builds each row: id, item and invoice ids,
        // invoice header, item, then the sign columns.
        args.getFieldNameList().addAll(Arrays.asList("id", "field_subid", "field_mainid", "field_taxorg",
                "field_baseinvoicetype", "field_invoiceno", "field_invoicecode", "field_buyername", "field_issuetime",
                "field_invoicestatus", "field_goodsname", "field_specification", "field_taxrate", "field_currency",
                "field_amount", "field_tax", "field_jzjtsign", "field_signedtax", "field_jzjtproduct",
                "field_signtime", "field_operator"));
        // Types pair with the names by position: amount, tax and signedtax are BigDecimal,
        // signtime is a timestamp, and the rest, issuetime and taxrate included, are strings.
        args.getDataTypeList().addAll(Arrays.asList(DataType.StringType, DataType.StringType, DataType.StringType,
                DataType.StringType, DataType.StringType, DataType.StringType,
                DataType.StringType, DataType.StringType, DataType.StringType,
                DataType.StringType, DataType.StringType, DataType.StringType,
                DataType.StringType, DataType.StringType, DataType.BigDecimalType,
                DataType.BigDecimalType, DataType.StringType, DataType.BigDecimalType,
                DataType.StringType, DataType.TimestampType, DataType.StringType));
    }
}
