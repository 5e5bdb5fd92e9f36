/*
 * Stand-in for the host platform's IDataModel (not the real one), written from this project's callers.
 * The data behind a form: header values and entry rows.
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {

    void beginInit();

    void endInit();

    DynamicObjectCollection getEntryEntity(String entryName);

    Object getValue(String name);

    Object getValue(String name, int row);

    void setValue(String name, Object value, int row);
}
