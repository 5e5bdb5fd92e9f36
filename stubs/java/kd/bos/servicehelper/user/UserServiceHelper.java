/*
 * Stand-in for the host platform's UserServiceHelper (not the real one), written from this project's callers.
 * Gives the current user's id from the RequestContext.
 */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
