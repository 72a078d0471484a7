// Stand-in for the host platform's list control filter (kd.bos): the values chosen for one field.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class ControlFilter {
    private final List<Object> value = new ArrayList<>();

    public List<Object> getValue() {
        return value;
    }
}
