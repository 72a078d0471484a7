// Stand-in for the host platform's button control (kd.bos).
package kd.bos.form.control;

public class Button extends Control {
}
