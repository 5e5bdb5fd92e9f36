/*
 * Stand-in for the host platform's DBRoute (not the real one), written from this project's callers.
 */
package kd.bos.db;

public class DBRoute {

    private DBRoute() {
    }

    public static DBRoute of(String route) {
        return new DBRoute();
    }
}
