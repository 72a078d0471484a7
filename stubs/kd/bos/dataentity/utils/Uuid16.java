// Stand-in for the host platform's short unique id (kd.bos): 16 random characters.
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public class Uuid16 {
    private static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ+/=";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String text;

    private Uuid16(String text) {
        this.text = text;
    }

    public static Uuid16 create() {
        StringBuilder sb = new StringBuilder(16);
        for (int i = 0; i < 16; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return new Uuid16(sb.toString());
    }

    @Override
    public String toString() {
        return text;
    }
}
