// Stand-in for the host platform's log factory (kd.bos): warnings and errors go to standard error, info lines are kept.
package kd.bos.logging;

public class LogFactory {
    private static final java.util.List<String> INFO = new java.util.ArrayList<>();

    /** The info lines logged so far (the last 1000), as "Class: message"; callers may clear it. */
    public static synchronized java.util.List<String> infoLines() {
        return INFO;
    }

    public static Log getLog(Class<?> type) {
        return new Log() {
            public void info(String message) {
                synchronized (LogFactory.class) {
                    if (INFO.size() >= 1000) {
                        INFO.remove(0);
                    }
                    INFO.add(type.getSimpleName() + ": " + message);
                }
            }

            public void info(String message, Object... args) {
                StringBuilder text = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = message.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    text.append(message, from, at).append(arg);
                    from = at + 2;
                }
                info(text.append(message.substring(from)).toString());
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

            // Debug lines are always dropped and reported as disabled in this stub, whatever the
            // log configuration says.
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

    /**
     * The name is ignored here, so every logger made this way is labelled LogFactory; the
     * platform's logger is named by the given string.
     */
    public static Log getLog(String name) {
        return getLog(LogFactory.class);
    }
}
