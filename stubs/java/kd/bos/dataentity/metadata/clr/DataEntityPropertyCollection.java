/*
 * Stand-in for the host platform's DataEntityPropertyCollection (not the real one), written from this project's callers.
 * The properties of a type, in schema order.
 */
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {

    private static final long serialVersionUID = 1L;
}
