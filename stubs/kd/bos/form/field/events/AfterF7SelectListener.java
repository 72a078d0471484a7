// Stand-in for the host platform's after-F7-select listener (kd.bos).
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
    default void afterF7Select(AfterF7SelectEvent evt) {
    }
}
