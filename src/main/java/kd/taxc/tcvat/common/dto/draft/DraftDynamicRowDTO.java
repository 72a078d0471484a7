/*
 * Extends the draft DTO with a template id, data status, draft number and id, and two maps keyed
 * by draft list id. One map holds the field names to show and the other holds DynamicObject rules
 * to fetch values with. The static strings are fixed list keys and two codes for callers to use,
 * and the class itself never reads them. getCollNameList builds a field list from a metadata name
 * through MetadataUtil, apart from the stored maps.
 */
package kd.taxc.tcvat.common.dto.draft;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * @Description 在草稿dto的基础上新增动态列表的map存储
 */
public class DraftDynamicRowDTO extends DraftDto{

    /**
     * Each key is a form name followed by the suffix _1#1. These fields are public, static and not
     * final, so an assignment anywhere changes the key for every user.
     */
    public static String INCOME_DYNAMIC_ROW_LIST_KEY = "tcvat_account_summary_1#1";
    public static String TAXDEDUCE_DYNAMIC_ROW_LIST_KEY = "tcvat_taxdeduce_sum_1#1";
    public static String DIFFDEDUCTION_DYNAMIC_ROW_LIST_KEY = "tcvat_diffdeduct_temp_1#1";
    public static String DEDUCT_DYNAMIC_ROW_LIST_KEY = "tcvat_sjkce_summary_1#1";
    public static String DEDUCTION_DYNAMIC_ROW_LIST_KEY = "tcvat_deduction_summary_1#1";
    public static String DEDUCT_SPLIT_DYNAMIC_ROW_LIST_KEY = "tcvat_input_deduct_split_1#1";
    public static String ROLLOUT_DYNAMIC_ROW_LIST_KEY = "tcvat_roll_out_summary_1#1";
    public static String WAIT_DEDUCT_DYNAMIC_ROW_LIST_KEY = "tcvat_wait_deduct_summary_1#1";
    public static String JZJT_DYNAMIC_ROW_LIST_KEY = "tcvat_jzjt_jxse_summary_1#1";
    public static String TAXREDUCTION_DYNAMIC_ROW_LIST_KEY = "tcvat_taxreduce_summary_1#1";
    public static String TAXREDUCE_DYNAMIC_ROW_LIST_KEY = "tcvat_taxreduce_sum_1#1";

    public static String PREPAY_DYNAMIC_ROW_LIST_KEY = "tcvat_perpre_summary_1#1";

    public static String ADD_DYNAMIC_ROW_LIST_KEY = "tcvat_income_add_temp_1#1";




    /**
     * Two string codes, "0" and "1". Nothing in this class compares them with dataStatus, so any
     * link between them is kept by callers.
     */
    public static String TEMPORARY = "0";

    public static String FINAL = "1";
    //模板
    private Long templateId;
    //数据状态
    private String dataStatus;
    //草稿单号
    private String draftNumber = "";

    /**
     * Starts at 0 rather than null, and draftNumber above starts as an empty string. Both getters
     * therefore return a value until a setter is given null.
     */
    private Long draftId = 0L;

    private String colName;
    /**
     * 草稿bilistid 对应需要展示的字段
     */
    private Map<String, List<String>> collNameMap = new HashMap<>(16);

    /**
     * 草稿bilistid 对应需要取数的规则需要展示的字段
     */
    private Map<String, List<DynamicObject>> ruleFetchMap = new HashMap<>(16);


    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    /**
     * Returns the live map, created with capacity 16. There is no setter, so callers fill it
     * through this reference.
     */
    public Map<String, List<String>> getCollNameMap() {
        return collNameMap;
    }

    public Map<String, List<DynamicObject>> getRuleFetchMap() {
        return ruleFetchMap;
    }

    public void setRuleFetchMap(Map<String, List<DynamicObject>> ruleFetchMap) {
        this.ruleFetchMap = ruleFetchMap;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public String getDraftNumber() {
        return draftNumber;
    }

    public void setDraftNumber(String draftNumber) {
        this.draftNumber = draftNumber;
    }

    public Long getDraftId() {
        return draftId;
    }

    public void setDraftId(Long draftId) {
        this.draftId = draftId;
    }

    public String getColName() {
        return colName;
    }

    public void setColName(String colName) {
        this.colName = colName;
    }
    /**
     * Asks MetadataUtil for the query field string of metaName, splits it on commas and copies the
     * pieces into an ArrayList, so the caller may add or remove entries. For example,
     * "id,name,amount" gives [id, name, amount]. Trailing empty pieces are dropped by split, while
     * an empty string gives a one-element list holding "".
     */
    public List<String> getCollNameList(String metaName) {
        String allFieldToQuery = MetadataUtil.getAllFieldToQuery(metaName);
        String[] split = allFieldToQuery.split(",");
        List<String> list = new ArrayList<>(Arrays.asList(split));
        return list;
    }
}
