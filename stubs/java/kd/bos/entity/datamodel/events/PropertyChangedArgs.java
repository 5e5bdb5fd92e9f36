/*
 * Stand-in for the host platform's PropertyChangedArgs (not the real one), written from this project's callers.
 * The changes of a property-changed event.
 */
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {

    private final ChangeData[] changeSet;

    public PropertyChangedArgs(ChangeData... changeSet) {
        this.changeSet = changeSet;
    }

    public ChangeData[] getChangeSet() {
        return changeSet;
    }
}
