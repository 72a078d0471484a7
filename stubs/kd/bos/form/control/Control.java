// Stand-in for the host platform's form control (kd.bos): a plain in-memory control keyed by its control key.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;

public class Control {
    private String key;
    protected IFormView view;
    /** Each listener with the kind of event it was added for (null: any it implements). */
    private final List<Object[]> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    /** Set by the view that creates the control from the form description (and by list column code). */
    public void setKey(String key) {
        this.key = key;
    }

    /** Set by the view that holds the control. */
    public void setView(IFormView view) {
        this.view = view;
    }

    protected void addListener(Object listener) {
        addListener(null, listener);
    }

    /** A listener added for one kind of event: a plugin added for one is not heard for the others it implements. */
    protected void addListener(Class<?> kind, Object listener) {
        listeners.add(new Object[]{kind, listener});
    }

    /** The registered listeners of a type, for the host runner raising this control's events. */
    public <T> List<T> getListeners(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object[] l : listeners) {
            if (type.isInstance(l[1]) && (l[0] == null || type.isAssignableFrom((Class<?>) l[0]))) {
                found.add(type.cast(l[1]));
            }
        }
        return found;
    }
}
