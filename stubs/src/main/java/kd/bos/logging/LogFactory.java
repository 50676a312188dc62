/*
 * Stand-in for the host platform's logger factory; logs through java.util.logging.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class LogFactory {

    static {
        // One line per message, unless the run chooses its own format.
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null) {
            System.setProperty("java.util.logging.SimpleFormatter.format", "%4$s %3$s: %5$s%6$s%n");
        }
    }

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        Logger logger = Logger.getLogger(type.getName());
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                log(logger, Level.INFO, format, args);
            }

            @Override
            public void warn(String format, Object... args) {
                log(logger, Level.WARNING, format, args);
            }

            @Override
            public void error(String format, Object... args) {
                log(logger, Level.SEVERE, format, args);
            }
        };
    }

    private static void log(Logger logger, Level level, String format, Object[] args) {
        if (!logger.isLoggable(level)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        int used = 0;
        int from = 0;
        int at = format.indexOf("{}");
        while (at >= 0 && used < args.length) {
            text.append(format, from, at).append(args[used++]);
            from = at + 2;
            at = format.indexOf("{}", from);
        }
        text.append(format.substring(from));
        Object last = used >= args.length ? null : args[args.length - 1];
        logger.logp(level, logger.getName(), null, text.toString(), last instanceof Throwable ? (Throwable) last : null);
    }
}
