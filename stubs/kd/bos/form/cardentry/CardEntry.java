// Stand-in for the host platform's card entry control (kd.bos): selected card, per-row enablement and row-select listeners.
package kd.bos.form.cardentry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class CardEntry extends EntryGrid {
    private int selectedRow = -1;
    private final Map<String, Boolean> childEnable = new LinkedHashMap<>();

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        addListener(listener);
    }

    public void selectRows(int row) {
        selectedRow = row;
    }

    public void selectCard(int row) {
        selectedRow = row;
    }

    /** Tells the row-select listeners that the selection changed. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        if (newRows != null && !newRows.isEmpty()) {
            selectedRow = newRows.get(0);
        }
        for (SelectRowsEventListener l : getListeners(SelectRowsEventListener.class)) {
            l.selectRowsChange(new SelectRowsEvent(this, newRows));
        }
    }

    /**
     * Each key and row pair is only recorded in a map that nothing in this stub reads, so no field
     * changes, unlike the platform, where this enables or disables those fields on that card row.
     */
    public void setChildEnable(Boolean enable, int rowIndex, String... keys) {
        for (String key : keys) {
            childEnable.put(key + "#" + rowIndex, enable);
        }
    }

    public int getSelectedRow() {
        return selectedRow;
    }
}
