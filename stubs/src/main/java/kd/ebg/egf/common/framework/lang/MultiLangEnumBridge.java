package kd.ebg.egf.common.framework.lang;

import kd.bos.dataentity.resource.ResManager;
import lombok.Getter;

/** Stand-in for the platform: a text with its resource key and project. */
@Getter
public class MultiLangEnumBridge {
    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge() {
        this("", "", "");
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /** The text in the current language. */
    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
