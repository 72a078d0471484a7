// Stand-in for the host platform's stored multi-language value (kd.bos): one text for every locale.
package kd.bos.dataentity.entity;

public class OrmLocaleValue extends LocaleString {
    public OrmLocaleValue(String text) {
        super(text);
    }
}
