// Stand-in for the host platform's hyperlink click listener (kd.bos).
package kd.bos.form.events;

public interface HyperLinkClickListener {
    default void hyperLinkClick(HyperLinkClickEvent evt) {
    }
}
