// Stand-in for the host platform's app metadata (kd.bos): menu entries of an app, registered by the runner.
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class AppMetadataCache {
    private static final Map<String, AppMenuInfo> MENUS = new HashMap<>();

    /** Registers the form a menu node of an app opens. */
    public static void putAppMenuInfo(String appId, String menuId, String formId) {
        MENUS.put(appId + "/" + menuId, new AppMenuInfo(formId));
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        return MENUS.get(appId + "/" + menuId);
    }
}
