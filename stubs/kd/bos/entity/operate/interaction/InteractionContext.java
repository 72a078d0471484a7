// Stand-in for the host platform's operation interaction context (kd.bos): parameters an operation hands back to the page.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

public class InteractionContext {
    private final Map<String, Object> custShowParameter = new HashMap<>();

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }
}
