/*
 * Defines the save and delete-plan operations, each pairing an operation number with a localised
 * name and a localised success message. getOperateMap turns an operation number into a small map
 * holding the display text of both.
 */
package kd.taxc.tcvat.common.enums;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;

public enum SharingPlanOperateEnum {

    SAVE("save", new MultiLangEnumBridge("保存","SharingPlanOperateEnum_0","taxc-tcvat"), new MultiLangEnumBridge("保存成功。","SharingPlanOperateEnum_1","taxc-tcvat")),
    DELETEPLAN("plandel", new MultiLangEnumBridge("删除方案","SharingPlanOperateEnum_2","taxc-tcvat"), new MultiLangEnumBridge("删除成功。","SharingPlanOperateEnum_3","taxc-tcvat"));


    private String operateNumber;
    private MultiLangEnumBridge operateName;
    private MultiLangEnumBridge operateDescription;

    private SharingPlanOperateEnum(String operateNumber, MultiLangEnumBridge operateName, MultiLangEnumBridge operateDescription) {
        this.operateNumber = operateNumber;
        this.operateName = operateName;
        this.operateDescription = operateDescription;
    }

    public String getOperateNumber() {
        return operateNumber;
    }

    public MultiLangEnumBridge getOperateName() {
        return operateName;
    }

    public MultiLangEnumBridge getOperateDescription() {
        return operateDescription;
    }

    /**
     * A matching number gives a new mutable HashMap holding the "name" and "description" texts,
     * for example "save" gives the save label and its success message. An unknown or null number
     * returns Collections.emptyMap(), which rejects put, so callers must not add entries to it.
     */
    public static Map<String, String> getOperateMap(String operateNumber) {
        for (SharingPlanOperateEnum value : values()) {
            if (value.getOperateNumber().equals(operateNumber)) {
                HashMap<String, String> map = new HashMap<>();
                map.put("name", value.getOperateName().getDescription());
                map.put("description", value.getOperateDescription().getDescription());
                return map;
            }
        }
        return Collections.emptyMap();
    }

}
