/*
 * A stateless, non-instantiable helper that strips the hyphens from the standard string form of
 * java.util.UUID to give compact random identifiers.
 */
package kd.taxc.tcvat.common.util;

/**
 * Serial numbers for draft rows: the engines tie summary rows to their detail rows through them.
 */
public final class UUID {

    private UUID() {
    }

    /**
     * A new random (type 4) UUID as 32 lower-case hex characters without hyphens, e.g.
     * "3f2b8c1e9a7d4e6f8b0c2d4e6f8a0b1c". Every call gives a different value.
     */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }
}
