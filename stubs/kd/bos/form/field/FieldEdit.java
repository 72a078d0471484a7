// Stand-in for the host platform's field edit control (kd.bos): a control bound to the field of the same key.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private boolean mustInput;

    /** The field this control edits: the control's own key. */
    public String getFieldKey() {
        return getKey();
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
