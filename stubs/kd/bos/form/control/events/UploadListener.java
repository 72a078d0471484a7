// Stand-in for the host platform's upload listener (kd.bos).
package kd.bos.form.control.events;

public interface UploadListener {
}
