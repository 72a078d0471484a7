// Stand-in for the host platform's large text field control (kd.bos): its full text lives in a tag field.
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
    /** The field holding the full text: the field key with "_tag" appended. */
    public String getTagFieldKey() {
        return getFieldKey() + "_tag";
    }
}
