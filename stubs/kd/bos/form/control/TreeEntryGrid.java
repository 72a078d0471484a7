// Stand-in for the host platform's tree entry grid control (kd.bos).
package kd.bos.form.control;

public class TreeEntryGrid extends EntryGrid {
}
