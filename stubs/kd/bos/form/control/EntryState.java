// Stand-in for the host platform's entry grid state (kd.bos): focused row and selected rows.
package kd.bos.form.control;

public class EntryState {
    private int focusRow = -1;
    private int[] selectedRows = new int[0];

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
    }
}
