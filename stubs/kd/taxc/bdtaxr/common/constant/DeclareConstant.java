// Stand-in for the shared tax library's declaration constants (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.constant;

import kd.bos.dataentity.resource.ResManager;

public class DeclareConstant {
    /** The header fields of a declaration (tcvat_nsrxx). */
    public static final String ENTITY_MAIN_ALL_FIELD_STRING =
            "id,billno,org,type,templatetype,skssqq,skssqz,taxlimit,billstatus,declarestatus,paystatus,"
                    + "bqybtse,yssr,creator,createtime,modifier,modifytime,auditor,auditdate";

    /** Caption suffix of a declared return's page. */
    public static String getDeclaredDatdCn() {
        return ResManager.loadKDString("申报数据", "DeclareConstant_0", "taxc-bdtaxr-common");
    }

    /** Caption suffix of a return being filled. */
    public static String getTaxDeclareCn() {
        return ResManager.loadKDString("纳税申报", "DeclareConstant_1", "taxc-bdtaxr-common");
    }

    /** Caption suffix of a return being edited. */
    public static String getDeclaredEditingCn() {
        return ResManager.loadKDString("申报编辑", "DeclareConstant_2", "taxc-bdtaxr-common");
    }
}
