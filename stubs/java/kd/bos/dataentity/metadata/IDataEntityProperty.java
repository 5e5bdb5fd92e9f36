/*
 * Stand-in for the host platform's IDataEntityProperty (not the real one), written from this project's callers.
 * A property of an entity or entry type: its name and its column alias.
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getAlias();
}
