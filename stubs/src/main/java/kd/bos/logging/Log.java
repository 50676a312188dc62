/*
 * Stand-in for the host platform's logger. Messages use {} placeholders; a Throwable left over
 * after the placeholders are filled is logged with its stack trace.
 */
package kd.bos.logging;

public interface Log {

    void info(String format, Object... args);

    void warn(String format, Object... args);

    void error(String format, Object... args);
}
