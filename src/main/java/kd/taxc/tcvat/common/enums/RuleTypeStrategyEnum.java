/*
 * Binds each VAT rule type to its key, form id, rule number and group id, and gives each type the
 * extra list columns its list page shows. Static lookups convert a group id, rule number or form
 * id into the other values by scanning values() in declaration order. Each lookup falls back to
 * DEFAULT when nothing matches. Column lists come from getiListColumnsList, which turns a
 * field-key-to-caption map into ListColumn objects. Types that fill a plain HashMap get columns in
 * hash order, while types that use LinkedHashMap keep the order in which the columns are put.
 */
package kd.taxc.tcvat.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;

/**
 * 规则类型枚举
 *
 */
public enum  RuleTypeStrategyEnum {
    /**
     * The constructor arguments are rule type key, form id, rule number and group id, and the same
     * order holds for every constant below.
     */
    INCOME ("income","tcvat_rule_income","VAT-RULE-INCOME",1870263476069751808L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            // The double-brace initialiser creates an anonymous HashMap subclass. The three
            // columns therefore come out in hash order, not in the order they are put.
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("taxation.name", ResManager.loadKDString("征收方式", "RuleTypeStrategyEnum_0", "taxc-tcvat", new Object[0]));
                put("taxrate.name", ResManager.loadKDString("税率/征收率", "RuleTypeStrategyEnum_1", "taxc-tcvat", new Object[0]));
                put("jzjt",ResManager.loadKDString("即征即退业务", "RuleTypeStrategyEnum_2", "taxc-tcvat", new Object[0]));
            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },

    ROLLOUT ("rollout","tcvat_rule_rollout","VAT-RULE-TOIT",1870265525532515328L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            // LinkedHashMap keeps the order type, valid-from, valid-to, then the levy-refund flag,
            // so the two date columns sit beside the type column.
            Map<String, String> columnMap = new LinkedHashMap<String, String>() {{
                put("rollouttype.value", ResManager.loadKDString("转出类型", "RuleTypeStrategyEnum_3", "taxc-tcvat", new Object[0]));
                put("rollouttype.startdate",ResManager.loadKDString("转出类型有效期起", "RuleTypeStrategyEnum_24", "taxc-tcvat",new Object[0]));
                put("rollouttype.enddate",ResManager.loadKDString("转出类型有效期止", "RuleTypeStrategyEnum_25", "taxc-tcvat",new Object[0]));
                put("jzjt",ResManager.loadKDString("即征即退业务", "RuleTypeStrategyEnum_4", "taxc-tcvat", new Object[0]));
            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },

    DEDUCT ("deduct","tcvat_rule_deduct","VAT-RULE-INPUT",1870264820906220544L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            // The keys reach the name and validity dates of the deduction type reference, and the
            // order is kept by LinkedHashMap.
            Map<String, String> columnMap = new LinkedHashMap<String, String>() {{
                put("deducttype.name", ResManager.loadKDString("抵扣类型", "RuleTypeStrategyEnum_5", "taxc-tcvat", new Object[0]));
                put("deducttype.startdate",ResManager.loadKDString("抵扣类型有效期起", "RuleTypeStrategyEnum_26", "taxc-tcvat",new Object[0]));
                put("deducttype.enddate",ResManager.loadKDString("抵扣类型有效期止", "RuleTypeStrategyEnum_27", "taxc-tcvat",new Object[0]));

            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },

    /**
     * The rule type key here is "jzjtintax", which differs from the constant name, so lookups by
     * key must use that string.
     */
    JZJTJXSE  ("jzjtintax","tcvat_rule_jzjt_jxse","VAT-RULE-JZJT",1952160271401603072L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("jzjtlx", ResManager.loadKDString("即征即退类型", "RuleTypeStrategyEnum_6", "taxc-tcvat", new Object[0]));
            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },
    DIFF  ("diff","tcvat_rule_diff","VAT-RULE-DIFF",1870264280101051392L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            // There are two columns. With HashMap, their display order depends on the key hashes.
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("difftype.value", ResManager.loadKDString("差额扣除类型", "RuleTypeStrategyEnum_7", "taxc-tcvat", new Object[0]));
                put("deductproject", ResManager.loadKDString("扣除项目", "RuleTypeStrategyEnum_19", "taxc-tcvat", new Object[0]));
            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },

    PERPRE ("perpre","tcvat_rule_perpre","VAT-RULE-PERPRE",1870265821113505792L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("perpreproduct.value", ResManager.loadKDString("分次预缴项目类型", "RuleTypeStrategyEnum_8", "taxc-tcvat", new Object[0]));
            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },


    //减免税政策适用规则
    DEDUCTION  ("deduction","tcvat_rule_deduction","VAT-RULE-RELIEFS",1870266078643771392L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            // Five columns are shown in insertion order: levy-refund flag, tax item, the two
            // validity dates of the deduction type, and the reduction type.
            Map<String, String> columnMap = new LinkedHashMap<String, String>() {{
                put("islevyrefund",ResManager.loadKDString("即征即退业务", "RuleTypeStrategyEnum_28", "taxc-tcvat",new Object[0]));
                put("taxitem",ResManager.loadKDString("记税项", "RuleTypeStrategyEnum_29", "taxc-tcvat",new Object[0]));

                put("deductiontype.startdate",ResManager.loadKDString("减免政策代码有效期起", "RuleTypeStrategyEnum_30", "taxc-tcvat",new Object[0]));
                put("deductiontype.enddate",ResManager.loadKDString("减免政策代码有效期止", "RuleTypeStrategyEnum_31", "taxc-tcvat",new Object[0]));
                put("reductiontype",ResManager.loadKDString("减税项目类型", "RuleTypeStrategyEnum_9", "taxc-tcvat",new Object[0]));
            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },

    JJDJ ("jjdj","tcvat_rule_jjdj","VAT-RULE-JJDJ",2337819136245234688L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            // Insertion order is kept, so the levy-refund flag column comes last.
            Map<String, String> columnMap = new LinkedHashMap<String, String>() {{
                put("jjdj", ResManager.loadKDString("加计抵减项目", "RuleTypeStrategyEnum_21", "taxc-tcvat", new Object[0]));
                put("configtype", ResManager.loadKDString("配置类型", "RuleTypeStrategyEnum_23", "taxc-tcvat", new Object[0]));
                put("notjjdj", ResManager.loadKDString("不得加计抵减的进项税额", "RuleTypeStrategyEnum_22", "taxc-tcvat", new Object[0]));
                put("jzjt",ResManager.loadKDString("即征即退业务", "RuleTypeStrategyEnum_20", "taxc-tcvat", new Object[0]));

            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },
    MDTS  ("mdts","tcvat_rule_mdts","VAT-RULE-ExportRefund",1870266309020112896L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("mdtype", ResManager.loadKDString("退税类型", "RuleTypeStrategyEnum_10", "taxc-tcvat", new Object[0]));
            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },

    PREPAY  ("prepay","tcvat_rule_prepay","VAT-RULE-PRE",1889922790833095680L){//预缴申报
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            // An empty list means the list page for this type gets no extra columns.
            List<IListColumn> list= new ArrayList<>(0);
            return list;
        }
    },


    APPORTION  ("apportion","tcvat_rule_apportion","VAT-Prorate",1890543755803520000L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("wfhfzclxbasedata.value", ResManager.loadKDString("无法划分转出类型", "RuleTypeStrategyEnum_11", "taxc-tcvat", new Object[0]));
            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },

    WKPSR  ("wkpsr","tcvat_rule_wkpsr","VAT-UNINRE",1890632930188217344L){//未开票收入
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                // These keys are prefixed with "rulename.", so the fields are read through the
                // rulename reference instead of directly on the rule.
                put("rulename.taxation.name", ResManager.loadKDString("征收方式", "RuleTypeStrategyEnum_12", "taxc-tcvat", new Object[0]));
                put("rulename.taxrate.name", ResManager.loadKDString("税率/征收率",  "RuleTypeStrategyEnum_13", "taxc-tcvat", new Object[0]));
                put("rulename.jzjt", ResManager.loadKDString("即征即退业务", "RuleTypeStrategyEnum_14", "taxc-tcvat", new Object[0]));

            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },

    PRODUCT  ("product","tcvat_ncp_product_rule","VAT-RULE-FP",1891260790015877120L){//产品映射
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("cpmc", ResManager.loadKDString("产品名称", "RuleTypeStrategyEnum_15", "taxc-tcvat", new Object[0]));
            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },
    NCP  ("ncp","tcvat_ncp_rule","VAT-RULE-AP",1891260951278477312L){//农产品税额抵扣
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            // The built list is returned straight away, with the same result as the other
            // constants that assign it to a local first.
            Map<String, String> columnMap = new HashMap<String, String> (){{
                put("ylfl", ResManager.loadKDString("用途", "RuleTypeStrategyEnum_16", "taxc-tcvat", new Object[0]));
                put("hyncp", ResManager.loadKDString("耗用农产品名称", "RuleTypeStrategyEnum_17", "taxc-tcvat", new Object[0]));

            }};
            return getiListColumnsList(columnMap);
       }
    },
    //留抵退税
    LDTS  ("ldts","tcvat_rule_refund","VAT-RULE-LDTS",1891379881984783360L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            Map<String, String> columnMap = new HashMap<String, String>() {{
                put("refundtype", ResManager.loadKDString("退税企业类型", "RuleTypeStrategyEnum_18", "taxc-tcvat", new Object[0]));
            }};
            List<IListColumn> list= getiListColumnsList(columnMap);
            return list;
        }
    },
    /**
     * This constant is named in lower case, which matters to code that calls valueOf with its
     * name.
     */
    refund  ("refund","tcvat_rule_incomeproject","VAT-RULE-refund",1891408507782290432L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            List<IListColumn> list= new ArrayList<>(0);
            return list;

        }
    },
    /**
     * The rule type key is upper case here, unlike the other keys, so string comparisons against
     * it must match case.
     */
    JZJTXX  ("JZJTXX","tcvat_rule_outputproject","VAT-RULE-JZJTX",1891408824250915840L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            List<IListColumn> list= new ArrayList<>(0);
            return list;
        }
    },
    /**
     * DEFAULT is the fallback for all three lookups. Its group id 0 turns into "0" in
     * getStrategyByGroupId, so passing "0" resolves to DEFAULT itself.
     */
    DEFAULT  ("default","","",0L){
        @Override
        public  List<IListColumn> getListColumnByRuleType() {
            List<IListColumn> list= new ArrayList<>(0);
            return list;
        }
    };

    /**
     * These four fields hold the per-constant values that the lookups compare against.
     */
    private String ruleType;
    private String formId;
    //规则编号
    private String ruleNumber;
    private Long groupId;
    //Key就是栏位，Value就是标题
    public static List<IListColumn> getiListColumnsList(Map<String, String> columnMap) {
        List<IListColumn> list = new ArrayList<IListColumn>(5);
        for (Map.Entry<String, String> entry : columnMap.entrySet()) {
            ListColumn taxationColumn = new ListColumn();
            taxationColumn.setListFieldKey(entry.getKey());
            // Every generated column lets rows with blank values still be sorted and filtered.
            taxationColumn.setBlankFieldCanOrderAndFilter(true);
            // The caption text was already localised through ResManager, and it is only wrapped as
            // a LocaleString here.
            taxationColumn.setCaption(new LocaleString(entry.getValue()));
            list.add(taxationColumn);
        }
        return list ;

    }

    public String getRuleType() {
        return ruleType;
    }

    /**
     * The setters change fields on a shared enum constant. The change is visible to every caller
     * and alters what the static lookups match from then on.
     */
    public void setRuleType(String ruleType) {
        this.ruleType = ruleType;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(String ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }


    RuleTypeStrategyEnum(String ruleType, String formId, String ruleNumber, Long groupId) {

        this.ruleType = ruleType;
        this.formId = formId;
        this.ruleNumber = ruleNumber;
        this.groupId = groupId;
    }
    /**
     * The argument is a String compared with groupId.toString(). For example,
     * "1870264280101051392" resolves to DIFF. A null or unknown id falls through to DEFAULT,
     * because equals against null is false.
     */
    public static RuleTypeStrategyEnum getStrategyByGroupId(String groupId) {
        for (RuleTypeStrategyEnum value : values()) {
            if (value.groupId.toString().equals(groupId)) {
                return value;
            }
        }
        return DEFAULT;
    }



    /**
     * Matches on rule number and returns the form id. For example, "VAT-RULE-DIFF" gives
     * "tcvat_rule_diff". When nothing matches, DEFAULT's form id is returned.
     */
    public static String getFormIdByBillNumber(String ruleNumber) {
        for (RuleTypeStrategyEnum value : values()) {
            if (value.ruleNumber.equals(ruleNumber)) {
                return value.formId;
            }
        }
        return DEFAULT.formId;
    }

    /**
     * The first constant whose form id matches wins. For example, "tcvat_rule_deduct" gives
     * 1870264820906220544L. Unknown ids give DEFAULT's group id 0.
     */
    public static Long getGroupIdByFormId(String formId) {
        for (RuleTypeStrategyEnum value : values()) {
            if (value.formId.equals(formId)) {
                return value.groupId;
            }
        }
        return DEFAULT.groupId;
    }

    /**
     * Each constant overrides this method with its own column set.
     */
    public abstract  List<IListColumn> getListColumnByRuleType();


}
