// Stand-in for the host platform's split panel direction (kd.bos).
package kd.bos.form.control;

public enum SplitDirection {
    left
}
