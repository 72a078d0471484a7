// Stand-in for the shared tax library's multi-language enum text (kd.taxc.bdtaxr): working replacement written from the project's callers.
package kd.taxc.bdtaxr.common.i18n;

import kd.bos.dataentity.resource.ResManager;

public class MultiLangEnumBridge {
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    /** The text in the current language, looked up through the resource manager. */
    public String getDescription() {
        return ResManager.loadKDString(description, resourceId, systemType);
    }
}
