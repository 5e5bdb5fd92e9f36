/*
 * Stand-in for the host platform's BasedataProp (not the real one), written from this project's callers.
 * A reference to a record of another entity.
 */
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name, String fieldType) {
        super(name, fieldType);
    }

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return getFieldType().substring(getFieldType().indexOf(':') + 1);
    }
}
