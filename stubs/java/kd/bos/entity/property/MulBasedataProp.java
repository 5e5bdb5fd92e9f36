/*
 * Stand-in for the host platform's multi-select reference property (not the real one), written from this
 * project's callers. Its value is a collection of rows whose "fbasedataid" references the chosen records.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends FieldProp {

    private final DynamicObjectType rowType;

    public MulBasedataProp(String name, String fieldType) {
        super(name, fieldType);
        rowType = new DynamicObjectType(name);
        rowType.addField("fbasedataid", "basedata:" + fieldType.substring(fieldType.indexOf(':') + 1));
    }

    public DynamicObjectType getRowType() {
        return rowType;
    }
}
