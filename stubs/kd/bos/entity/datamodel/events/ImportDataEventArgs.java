// Stand-in for the host platform's after-import event (kd.bos): a plugin may cancel the row with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

public class ImportDataEventArgs {
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public void addCancelMessage(int rowIndex, int columnIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
