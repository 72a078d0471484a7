// Stand-in for the host platform's current language (kd.bos).
package kd.bos.lang;

public enum Lang {
    zh_CN;

    /**
     * Always zh_CN in this stub, unlike the platform, which gives the language of the current
     * session.
     */
    public static Lang get() {
        return zh_CN;
    }
}
