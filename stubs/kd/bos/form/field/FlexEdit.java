// Stand-in for the host platform's flex (dimension) field control (kd.bos): holds its F7 listeners.
package kd.bos.form.field;

import kd.bos.form.field.events.BeforeF7SelectListener;

public class FlexEdit extends FieldEdit {
    public void registerBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(listener);
    }
}
