// Stand-in for the host platform's entry grid bind-data listener (kd.bos).
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
