// Stand-in for the host platform's multi-language text (kd.bos): one text for every locale.
package kd.bos.dataentity.entity;

public class LocaleString {
    private String text;

    public LocaleString(String text) {
        this.text = text;
    }

    public String getLocaleValue() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
