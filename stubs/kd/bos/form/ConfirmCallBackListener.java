// Stand-in for the host platform's confirm-dialog callback (kd.bos): callback id and the plugin to call back.
package kd.bos.form;

public class ConfirmCallBackListener {
    private String callBackId;
    private Object plugin;
    private String customValue;

    public ConfirmCallBackListener() {
    }

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }

    /** The custom value given with the confirm, handed back with the answer. */
    public String getCustomValue() {
        return customValue;
    }

    public void setCustomValue(String customValue) {
        this.customValue = customValue;
    }
}
