/*
 * Stand-in for the host platform's IPageCache (not the real one), written from this project's callers.
 * Text values kept for one page.
 */
package kd.bos.form;

public interface IPageCache {

    String get(String key);

    /** Scene member: stores a value. */
    void put(String key, String value);
}
