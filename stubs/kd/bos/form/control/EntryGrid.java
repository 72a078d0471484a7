// Stand-in for the host platform's entry grid control (kd.bos): plain in-memory grid state over the form's model.
package kd.bos.form.control;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final EntryState entryState = new EntryState();

    /** The entry (entity) this grid shows: the grid's own key. */
    public String getEntryKey() {
        return getKey();
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }

    public void addCellClickListener(CellClickListener listener) {
        addListener(listener);
    }

    public void addPackageDataListener(Consumer<PackageDataEvent> listener) {
        addListener(listener);
    }

    public void setColumnProperty(String fieldKey, String property, Object value) {
        // Column captions, fixing and the like only change what the client draws.
    }

    public void setCellStyle(List<CellStyle> cellStyles) {
        // Cell colours only change what the client draws.
    }

    public void setCollapse(boolean collapse) {
        // Collapsing tree rows only changes what the client draws.
    }

    public void summary() {
        // The summary row is drawn by the client from the rows shown.
    }
}
