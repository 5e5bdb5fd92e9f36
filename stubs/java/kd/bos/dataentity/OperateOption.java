/*
 * Stand-in for the host platform's OperateOption (not the real one), written from this project's callers.
 * A bag of named String variables passed along with an operation.
 */
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    private OperateOption() {
    }

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The value set under name, or null. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }
}
