// Stand-in for the host platform's base-data field control (kd.bos): holds its F7 listeners.
package kd.bos.form.field;

import java.util.function.Consumer;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

public class BasedataEdit extends FieldEdit {
    private String displayProp;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        addListener(BeforeF7SelectListener.class, listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        addListener(AfterF7SelectListener.class, listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        addListener(BasedataFuzzySearchListener.class, listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        addListener(listener);
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }
}
