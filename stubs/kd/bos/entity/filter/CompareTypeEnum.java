// Stand-in for the host platform's filter compare types (kd.bos): the ids saved in filter JSON and their query operators.
package kd.bos.entity.filter;

/**
 * "17" (several values) and "105" (one value) are the ids the project's own saved conditions use;
 * the checkbox ids are placeholders (no saved condition of the project shows them).
 */
public enum CompareTypeEnum {
    EQUAL("105", "="),
    IN("17", "in"),
    CHECKBOXEQUAL("checkboxequal", "="),
    CHECKBOXIN("checkboxin", "in");

    private final String id;
    private final String operator;

    CompareTypeEnum(String id, String operator) {
        this.id = id;
        this.operator = operator;
    }

    public String getId() {
        return id;
    }

    /** The query operator of a compare type id; unknown ids: "=" for one value, "in" for several. */
    static String operatorOf(String id, int valueCount) {
        for (CompareTypeEnum type : values()) {
            if (type.id.equals(id)) {
                return type.operator;
            }
        }
        return valueCount > 1 ? "in" : "=";
    }
}
