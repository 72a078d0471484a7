// Stand-in for the host platform's grid cell click listener (kd.bos).
package kd.bos.form.control.events;

public interface CellClickListener {
}
