/*
 * Stand-in for the host platform's FormView (not the real one), written from this project's callers.
 * A plain open form over a DynamicObject: data model, entry grids, page id, page cache, parent view, show parameters.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {

    private final IDataModel model;
    private final String pageId = UUID.randomUUID().toString();
    private final IPageCache pageCache = new PageCache();
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final Map<String, EntryGrid> grids = new HashMap<>();
    private IFormView parentView;

    /** Opens a view over data and registers it in the SessionManager. */
    public FormView(DynamicObject data) {
        this.model = new DataModel(data);
        SessionManager.getCurrent().addView(this);
    }

    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** Closes the page: the SessionManager forgets it. */
    public void close() {
        SessionManager.getCurrent().removeView(pageId);
    }

    /** The entry grid of that key (created on first use). */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return (T) grids.computeIfAbsent(key, k -> new EntryGrid());
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /** Nothing to repaint. */
    @Override
    public void updateView(String key, int row) {
    }

    private static class PageCache implements IPageCache {

        private final Map<String, String> values = new HashMap<>();

        @Override
        public String get(String key) {
            return values.get(key);
        }

        @Override
        public void put(String key, String value) {
            values.put(key, value);
        }
    }
}
