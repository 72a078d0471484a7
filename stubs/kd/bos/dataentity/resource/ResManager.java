// Stand-in for the host platform's text resources (kd.bos): gives the default (Chinese) text, formatted with its arguments.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        // Here resourceId and systemType are ignored, so the given text always comes back; the
        // platform looks up that resource's text for the user's language.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
