/*
 * Stand-in for the host platform's IFormView (not the real one), written from this project's callers.
 * An open form: its data model, controls, page id and cache, show parameters and parent form.
 */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    <T> T getControl(String key);

    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    IPageCache getPageCache();

    String getPageId();

    IFormView getParentView();

    void updateView(String key, int row);
}
