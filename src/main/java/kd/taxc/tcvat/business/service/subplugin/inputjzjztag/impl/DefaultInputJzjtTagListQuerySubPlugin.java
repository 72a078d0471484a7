/*
 * Supplies the default hooks for a list query of invoice tax records: it appends the fields to
 * select with their data types, appends the query-plan filter keys, and turns the list's common
 * filter items into QFilter conditions on the stored fields. Each hook only appends to lists
 * carried by its argument, so the caller must create those lists before the call and read them
 * after it.
 */
package kd.taxc.tcvat.business.service.subplugin.inputjzjztag.impl;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.IInputJzjtTagListQuerySubPlugin;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQueryChangeCommonFilterArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;

public class DefaultInputJzjtTagListQuerySubPlugin implements IInputJzjtTagListQuerySubPlugin {

    @Override
    public void beforeQuerySetFieldsAndDataTypes(BeforeQuerySetFieldsAndDataTypesArgs args){
        // Names are added in a fixed order, and the type list below follows it position by
        // position. Adding or removing a field means editing both lists at the same index; both
        // now hold 22 entries.
        args.getFieldNameList().addAll(Arrays.asList("id","org","orgname","type","invoicecode","invoiceno","delete","certstatus","selectresult",
                "taxperiod","salername","goodsname","totalamount","invoiceamount","taxamount"
                ,"effectivetaxamount","avaliabletaxamount","signedtaxamount","consumertype"
                ,"refundabletaxamount","undistinguishtaxamount","createtime"));
        // For example, the 13th entry (totalamount) is BigDecimalType and the 19th (consumertype)
        // stays StringType, matching the names above.
        args.getDataTypeList().addAll(Arrays.asList(DataType.StringType,DataType.StringType,DataType.StringType
                ,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType
                ,DataType.StringType,DataType.StringType,DataType.StringType,DataType.StringType
                ,DataType.StringType,DataType.BigDecimalType,DataType.BigDecimalType
                ,DataType.BigDecimalType, DataType.BigDecimalType,DataType.BigDecimalType
                ,DataType.BigDecimalType,DataType.StringType,DataType.BigDecimalType,DataType.BigDecimalType
                ,DataType.TimestampType));
    }

    @Override
    public void beforeQueryBuildPlanFilterKey(List<String> queryPlanFieldList){
        // Each amount field is added together with its key entry, while the invoice number adds
        // only its key.
        queryPlanFieldList.addAll(Arrays.asList("avaliabletaxamountkey", "avaliabletaxamount"
                , "signedtaxamountkey", "signedtaxamount", "refundabletaxamountkey", "refundabletaxamount"
                , "undistinguishtaxamountkey", "undistinguishtaxamount", "invoicenokey"));
    }

    @Override
    public void beforeQueryChangeCommonFilter(BeforeQueryChangeCommonFilterArgs args){
        // A null or empty item list adds no filters. Items whose property name matches none of the
        // branches below are dropped rather than passed through.
        if (null != args.getCommonFilterItemList() && args.getCommonFilterItemList().size() > 0) {
            for (int i = 0; i < args.getCommonFilterItemList().size(); i++) {
                FilterItemInfo item = args.getCommonFilterItemList().get(i);
                String name = item.getPropName();
                Object value = item.getValue();
                String compareType = item.getCompareType();
                // The first three branches only rename the property to the stored field and keep
                // the operator and value unchanged.
                if (StringUtils.equals("invoicetype.name", name)) {
                    name = "invoice_type.name";
                    args.getCommonFilterList().add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("invoicetype.id", name)) {
                    name = "invoice_type";
                    args.getCommonFilterList().add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("period", name)) {
                    name = "tax_period";
                    args.getCommonFilterList().add(new QFilter(name, compareType, value));
                } else if (StringUtils.equals("orgs.id", name) || StringUtils.equals("orgs.name", name) || StringUtils.equals("orgs", name)) {
                    if (StringUtils.equals("orgs.name", name)) {
                        if (StringUtils.isNotBlank(value)) {
                            // For an operator other than like or not like, the name is turned into
                            // an organization id so that the final filter compares ids. For
                            // example, '=' with a name that matches organization id 1001 ends as
                            // tax_org = 1001 in the last branch, because name still reads
                            // orgs.name and the operator is not like.
                            if (!compareType.equalsIgnoreCase("like") && !compareType.equalsIgnoreCase("not like")) {
                                // 通过组织名获取组织id
                                DynamicObjectCollection dynamicObject = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("name", value));
                                if (null != dynamicObject && dynamicObject.size() > 0) {
                                    // 取第一个组织的id
                                    value = dynamicObject.get(0).get("id");
                                } else {
                                    // When no organization matches, the code filters on the stored
                                    // name text instead and skips the id filter below.
                                    args.getCommonFilterList().add(new QFilter("tax_org.name", compareType, value));
                                    continue;
                                }
                            }
                        } else {
                            // A blank name value is filtered as text and adds nothing more,
                            // because the check below needs a non-blank value.
                            name = "tax_org.name";
                            args.getCommonFilterList().add(new QFilter(name, compareType, value));
                        }
                    }
                    if (StringUtils.isNotBlank(value)) {
                        // Only orgs.name with like or not like stays a text match. orgs.id, orgs
                        // and names resolved to an id all go to tax_org.
                        if ((compareType.equalsIgnoreCase("like") || compareType.equalsIgnoreCase("not like")) && StringUtils.equals("orgs.name", name)) {
                            // 组织名称字段为文本类，不需要转化
                            name = "tax_org.name";
                            args.getCommonFilterList().add(new QFilter(name, compareType, value));
                        } else {
                            name = "tax_org";
                            // String values are parsed as long ids, and a non-numeric string makes
                            // Long.valueOf throw NumberFormatException. Non-string values, such as
                            // an id read by the lookup above, pass unchanged.
                            args.getCommonFilterList().add(new QFilter(name, compareType, value instanceof String ? Long.valueOf(String.valueOf(value)) : value));
                        }
                    }

                }
            }
        }
    }

}
