// Stand-in for the host platform's text field control (kd.bos): caption and click listeners.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    private LocaleString caption;

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    /** The caption set, for the host runner's output. */
    public LocaleString getCaption() {
        return caption;
    }
}
