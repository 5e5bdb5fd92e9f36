/*
 * Stand-in for the host platform's plain field property (not the real one), written from this project's callers.
 * A field of a type: its name, its schema type (text, decimal, long, int, date, boolean, basedata:<entity>,
 * mulbasedata:<entity>) and its column alias "f" + name.
 */
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    private final String name;
    private final String fieldType;

    public FieldProp(String name, String fieldType) {
        this.name = name;
        this.fieldType = fieldType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return "f" + name;
    }

    public String getFieldType() {
        return fieldType;
    }

    /** The value a database column of this type holds when nothing was written. */
    public Object getDefaultValue() {
        switch (fieldType) {
            case "decimal":
                return BigDecimal.ZERO;
            case "long":
                return 0L;
            case "int":
                return 0;
            case "boolean":
                return Boolean.FALSE;
            case "text":
                return "";
            default:
                return fieldType.startsWith("basedata:") ? 0L : null;
        }
    }
}
