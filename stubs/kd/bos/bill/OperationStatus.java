// Stand-in for the host platform's form operation status (kd.bos): new, edit or view.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
