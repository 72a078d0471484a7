// Stand-in for the shared tax library's template type names (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.constant;

import java.util.LinkedHashMap;
import java.util.Map;

/** Display names of declaration and draft template types, e.g. "zzsybnsr" or "draft_zzsybnsr". */
public class TemplateTypeConstant {

    public static Map<String, String> getMap() {
        Map<String, String> map = new LinkedHashMap<>();
        put(map, "zzsybnsr", "增值税一般纳税人");
        put(map, "zzsxgmnsr", "增值税小规模纳税人");
        put(map, "zzsybnsr_ybhz", "增值税一般纳税人汇总");
        put(map, "zzsybnsr_hz_zjg", "增值税汇总纳税总机构");
        put(map, "zzsybnsr_hz_fzjg", "增值税汇总纳税分支机构");
        put(map, "zzsybnsr_yz_zjg", "增值税预征总机构");
        put(map, "zzsybnsr_yz_fzjg", "增值税预征分支机构");
        put(map, "zzsybnsr_zjg", "增值税总机构");
        put(map, "zzsybnsr_fzjg", "增值税分支机构");
        put(map, "zzsybnsr_ybfz", "增值税一般纳税人分支机构");
        map.put("zzsyjskb", "增值税预缴税款表");
        map.put("zzstz", "增值税台账");
        map.put("qysdsnb", "企业所得税年报");
        map.put("VAT_RTA", "增值税税会差异");
        map.put("VAT_RTA_HZ", "增值税税会差异汇总");
        return map;
    }

    /** Same names as getMap. */
    public static Map<String, String> getNsrtypemap() {
        return getMap();
    }

    /** The type, its draft type (draft_...) and their accrual variants (..._sjjt) all get the name. */
    private static void put(Map<String, String> map, String type, String name) {
        map.put(type, name);
        map.put("draft_" + type, name);
        map.put(type + "_sjjt", name);
        map.put("draft_" + type + "_sjjt", name);
    }
}
