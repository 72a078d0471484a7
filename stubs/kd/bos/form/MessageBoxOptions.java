// Stand-in for the host platform's message-box button sets (kd.bos).
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel
}
