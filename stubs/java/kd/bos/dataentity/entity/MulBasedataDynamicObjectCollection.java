/*
 * Stand-in for the host platform's MulBasedataDynamicObjectCollection (not the real one), written from this
 * project's callers. The rows of a multi-select reference; each row's "fbasedataid" is a chosen record.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {

    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType rowType) {
        super(rowType);
    }
}
