// Stand-in for the host platform's app menu entry (kd.bos): the form a menu opens.
package kd.bos.entity;

public class AppMenuInfo {
    private String formId;

    public AppMenuInfo(String formId) {
        this.formId = formId;
    }

    public String getFormId() {
        return formId;
    }
}
