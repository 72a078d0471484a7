// Stand-in for the host platform's before-F7-select listener (kd.bos).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    default void beforeF7Select(BeforeF7SelectEvent evt) {
    }
}
