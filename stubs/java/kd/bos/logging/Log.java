/*
 * Stand-in for the host platform's Log (not the real one), written from this project's callers.
 * The logger interface the code writes to.
 */
package kd.bos.logging;

public interface Log {

    void info(String message);

    void error(Throwable e);

    void error(String message, Object... args);
}
