// Stand-in for the host platform's label control (kd.bos): records the text it shows.
package kd.bos.form.control;

public class Label extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
    }

    /** The text shown, for the host runner's output. */
    public String getText() {
        return text;
    }
}
