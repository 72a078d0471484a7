// Stand-in for the host platform's create-list-data-provider listener (kd.bos).
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListDataProviderArgs;

public interface CreateListDataProviderListener {
    default void createListDataProvider(BeforeCreateListDataProviderArgs args) {
    }
}
