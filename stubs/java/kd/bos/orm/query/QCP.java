/*
 * Stand-in for the host platform's QCP (not the real one), written from this project's callers.
 * Compare operators of QFilter.
 */
package kd.bos.orm.query;

public class QCP {

    public static final String equals = "=";
    public static final String in = "in";
}
