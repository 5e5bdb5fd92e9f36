/*
 * Stand-in for the host platform's ResManager (not the real one), written from this project's callers.
 * Returns the given text (no translation), formatted with String.format when arguments are given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String id, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
