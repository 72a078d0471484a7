// Stand-in for the host platform's event listener interface (kd.bos): takes one argument.
package kd.bos.dataentity;

public interface Consumer<T> {
    void accept(T t);
}
