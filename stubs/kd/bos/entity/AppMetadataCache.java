// Stand-in for the host platform's app metadata (kd.bos): menu entries of an app, stored as bos_app_menu rows.
package kd.bos.entity;

public class AppMetadataCache {
    /** The stored menu entry (bos_app_menu: appid, menuid, formid); null when none. */
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        AppMenuInfo menu = null;
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.devhost.MemoryStore.rows("bos_app_menu")) {
            if (java.util.Objects.equals(appId, row.getString("appid")) && java.util.Objects.equals(menuId, row.getString("menuid"))) {
                menu = new AppMenuInfo(row.getString("formid"));
            }
        }
        return menu;
    }
}
