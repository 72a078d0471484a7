// Stand-in for the host platform's attachment mark listener (kd.bos).
package kd.bos.form.control.events;

public interface AttachmentMarkListener {
}
