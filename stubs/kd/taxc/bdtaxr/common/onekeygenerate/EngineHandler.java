// Stand-in for the shared tax library's one-key engine chain (kd.taxc.bdtaxr): working replacement written from its callers.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The engines of one declare type, in the order they run. */
@SuppressWarnings("rawtypes")
public class EngineHandler {
    private final List<IEngine> engineList;

    public EngineHandler(List<IEngine> engineList) {
        this.engineList = Collections.unmodifiableList(new ArrayList<>(engineList));
    }

    public List<IEngine> getEngineList() {
        return engineList;
    }
}
