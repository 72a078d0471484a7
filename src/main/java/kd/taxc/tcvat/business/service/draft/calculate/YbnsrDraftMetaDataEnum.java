/*
 * Lists the draft summary entities that the general taxpayer strategy queries, each with default
 * group-by fields and summed fields. The strategy runs every constant in declaration order and
 * uses these defaults only where the context's entity map gives no fields for that entity name.
 */
package kd.taxc.tcvat.business.service.draft.calculate;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kd.taxc.tcvat.common.constant.DraftConstant;

public enum YbnsrDraftMetaDataEnum {

    /**
     * Each constant gives the entity name, the group-by fields that form the output row key, and
     * the fields aggregated per group, where the strategy sums numeric fields and counts the rest.
     */
    INCOME(DraftConstant.YBNSR_INCOME_SUMMARY, new String[]{"taxperiod", "description", "taxmethod", "taxrate", "jzjt", "businesstype", "taxreductionid"}
            , new HashSet<>(Arrays.asList("specialinvoiceamount", "specialtaxamount",
            "otherinvoiceamount", "othertaxamount", "accountingamount", "nonetaxamount"))),
    YBNSR_DIFF_SUMMARY(DraftConstant.YBNSR_DIFF_SUMMARY, new String[]{"taxperiod", "project", "difftype", "deductiontype", "rowno"},
            new HashSet<>(Arrays.asList("currentamount", "deductamount"))),
    YBNSR_SJKCE_SUMMARY(DraftConstant.YBNSR_SJKCE_SUMMARY, new String[]{"taxperiod", "difftype"},
            new HashSet<>(Arrays.asList("notaxamount", "beginamount", "currentamount", "predeductamount",
                    "deductamount", "endamount", "ynse", "jzjtsumamount", "jzjtdeductamount", "jzjtynse"))),
    PERPRE(DraftConstant.YBNSR_PERPRE_SUMMARY, new String[]{"taxperiod", "perpreproject", "bizname"},
            new HashSet<>(Collections.singletonList("currentamount"))),
    ADDDEDUCTION(DraftConstant.YBNSR_INCOME_ADD_TEMP, new String[]{"taxperiod", "servicetype", "rowno"},
            new HashSet<>(Arrays.asList("currentamount", "currentdecrease"))),
    WAITDEDUCTION(DraftConstant.YBNSR_WAIT_DEDUCTION_SUMMARY, new String[]{"taxperiod", "deductiontype"},
            new HashSet<>(Arrays.asList("count", "amount", "taxamount"))),
    TAXREDUCTION(DraftConstant.YBNSR_TAX_REDUCTION_SUMMARY, new String[]{"taxperiod", "description", "taxreductionid", "taxreductionname", "taxreductiontype"},
            new HashSet<>(Collections.singletonList("currentamount"))),
    TAXDEDUCTION(DraftConstant.XGMNSR_TAX_DEDUCTION_SUM, new String[]{"taxperiod", "taxreductioncode"},
            new HashSet<>(Arrays.asList("mzzzsxmxse", "bqsjkcje", "kchmsxse", "msxsedyjxse"))),
    ROLLOUT(DraftConstant.YBNSR_ROLLOUT_SUMMARY, new String[]{"taxperiod", "description", "rollouttype", "jzjt"},
            new HashSet<>(Arrays.asList("accountingamount", "jzjtrolloutamount"))),
    JZJTJXSE(DraftConstant.YBNSR_JZJT_JXSE_SUMMARY, new String[]{"taxperiod", "bizname", "jzjtlx"},
            new HashSet<>(Arrays.asList("inputtax", "jzjtamount", "jzjtjxtax"))),
    /**
     * WAITDEDUCTION, DEDUCTION and YBNSR_DEDUCTION_SPLIT_SUMMARY share the same field lists and
     * differ only in their entity.
     */
    DEDUCTION(DraftConstant.YBNSR_DEDUCTION_SUMMARY, new String[]{"taxperiod", "deductiontype"},
            new HashSet<>(Arrays.asList("count", "amount", "taxamount"))),
    YBNSR_DEDUCTION_SPLIT_SUMMARY(DraftConstant.YBNSR_DEDUCTION_SPLIT_SUMMARY, new String[]{"taxperiod", "deductiontype"},
            new HashSet<>(Arrays.asList("count", "amount", "taxamount")));
    /**
     * The entity name is also the key under which getFetchList stores this constant's dataset.
     */
    private String entityName;
    private String[] groupByFields;
    private Set<String>sumFields;

    YbnsrDraftMetaDataEnum(String entityName, String[] groupByFields, Set<String> sumFields) {
        this.entityName = entityName;
        this.groupByFields = groupByFields;
        this.sumFields = sumFields;
    }


    public String getEntityName() {
        return entityName;
    }

    /**
     * Enum constants are single shared instances, so a change here affects every later query that
     * uses the constant.
     */
    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    /**
     * Returns the array itself rather than a copy, so writing into it changes the defaults for all
     * callers.
     */
    public String[] getGroupByFields() {
        return groupByFields;
    }

    /**
     * The set is a mutable HashSet held by the constant, so changes to it are shared in the same
     * way.
     */
    public Set<String> getSumFields() {
        return sumFields;
    }
}
