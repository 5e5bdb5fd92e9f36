/*
 * Stand-in for the host platform's SessionManager (not the real one), written from this project's callers.
 * Knows the views open now, by page id (kd.bos.form.FormView registers itself and unregisters on close()).
 */
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;

public class SessionManager {

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page, or null when the page is gone. */
    public IFormView getViewNoPlugin(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** Scene member: registers an open view under its page id. */
    public void addView(IFormView view) {
        views.put(view.getPageId(), view);
    }

    /** Scene member: forgets the view of the page. */
    public void removeView(String pageId) {
        views.remove(pageId);
    }
}
