// Stand-in for the host platform's confirm-dialog kinds (kd.bos).
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save
}
