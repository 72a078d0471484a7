// Stand-in for the host platform's app metadata (kd.bos): menu entries of an app, registered or stored (bos_app_menu).
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class AppMetadataCache {
    private static final Map<String, AppMenuInfo> MENUS = new HashMap<>();

    /** Registers the form a menu node of an app opens. */
    public static void putAppMenuInfo(String appId, String menuId, String formId) {
        MENUS.put(appId + "/" + menuId, new AppMenuInfo(formId));
    }

    /** A registered menu entry, else the stored one (bos_app_menu: appid, menuid, formid); null when none. */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        AppMenuInfo menu = MENUS.get(appId + "/" + menuId);
        if (menu == null) {
            for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.devhost.MemoryStore.rows("bos_app_menu")) {
                if (java.util.Objects.equals(appId, row.getString("appid")) && java.util.Objects.equals(menuId, row.getString("menuid"))) {
                    menu = new AppMenuInfo(row.getString("formid"));
                }
            }
        }
        return menu;
    }
}
