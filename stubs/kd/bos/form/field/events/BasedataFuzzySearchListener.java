// Stand-in for the host platform's base-data fuzzy search listener (kd.bos).
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    default void handleData(BasedataFuzzySearchEvent evt) {
    }
}
