// Stand-in for the host platform's log factory (kd.bos): warnings and errors go to standard error.
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String message) {
            }

            public void info(String message, Object... args) {
            }

            public void warn(String message) {
                System.err.println("WARN " + type.getSimpleName() + ": " + message);
            }

            public void warn(String message, Throwable e) {
                warn(message + " " + e);
            }

            public void error(String message) {
                System.err.println("ERROR " + type.getSimpleName() + ": " + message);
            }

            public void error(String message, Throwable e) {
                error(message + " " + e);
            }

            public void error(String message, Object... args) {
                error(message + " " + java.util.Arrays.toString(args));
            }

            public void error(Throwable e) {
                error(String.valueOf(e));
            }

            public void debug(String message) {
            }

            public boolean isDebugEnabled() {
                return false;
            }

            public boolean isInfoEnabled() {
                return false;
            }
        };
    }

    public static Log getLog(String name) {
        return getLog(LogFactory.class);
    }
}
