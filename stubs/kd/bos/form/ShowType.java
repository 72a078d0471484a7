// Stand-in for the host platform's way a form is shown (kd.bos).
package kd.bos.form;

public enum ShowType {
    Modal, NonModal, MainNewTabPage, InContainer
}
