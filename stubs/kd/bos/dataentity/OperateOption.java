// Stand-in for the host platform's operation options (kd.bos): named option values passed to an operation.
package kd.bos.dataentity;

public class OperateOption {
    public static OperateOption create() {
        return new OperateOption();
    }
}
