// Stand-in for the host platform's create-list-columns listener (kd.bos).
package kd.bos.list.events;

import kd.bos.form.events.BeforeCreateListColumnsArgs;

public interface CreateListColumnsListener {
    default void createListColumns(BeforeCreateListColumnsArgs args) {
    }
}
