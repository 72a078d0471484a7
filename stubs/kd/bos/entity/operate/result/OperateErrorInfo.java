// Stand-in for the host platform's operation error message (kd.bos): one message on one row.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private final Object pkValue;
    private final String level;
    private final String message;

    public OperateErrorInfo(Object pkValue, String level, String message) {
        this.pkValue = pkValue;
        this.level = level;
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return level + "[" + pkValue + "]: " + message;
    }
}
