// Stand-in for the host platform's multi-select combo property (kd.bos).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    public MulComboProp(String name) {
        super(name);
    }
}
