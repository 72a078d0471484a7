// Stand-in for the shared tax library's tax applications (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.constant;

import kd.bos.dataentity.resource.ResManager;

/** The tax applications: app id, tax category code and display name. */
public enum TaxAppEnum {
    TCVAT("tcvat", "zzs", "增值税"),
    TCCIT("tccit", "qysds", "企业所得税");

    private final String appId;
    private final String categoryCode;
    private final String name;

    TaxAppEnum(String appId, String categoryCode, String name) {
        this.appId = appId;
        this.categoryCode = categoryCode;
        this.name = name;
    }

    /** The tax category code, e.g. "zzs" for VAT. */
    public String getCategoryCode() {
        return categoryCode;
    }

    public String getName() {
        return ResManager.loadKDString(name, "TaxAppEnum_" + appId, "taxc-bdtaxr-common");
    }

    /** The app with this id, or null. */
    public static TaxAppEnum getEnumInstanceByAppid(String appId) {
        for (TaxAppEnum app : values()) {
            if (app.appId.equals(appId)) {
                return app;
            }
        }
        return null;
    }
}
