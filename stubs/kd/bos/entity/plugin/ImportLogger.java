// Stand-in for the host platform's import log (kd.bos): messages by imported row, and the rows that failed.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImportLogger {
    private final Map<Integer, List<String>> messages = new LinkedHashMap<>();
    private final Set<Integer> failed = new LinkedHashSet<>();
    private Integer current;

    /** Records a message on a row; fail() after it marks that row failed. */
    public ImportLogger log(Integer rowIndex, String message) {
        current = rowIndex;
        messages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger fail() {
        failed.add(current);
        return this;
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public Set<Integer> getFailed() {
        return failed;
    }
}
