/*
 * Stand-in for the host platform's DataSet (not the real one), written from this project's callers.
 * Rows that can be walked once with hasNext/next, or with for-each; copy gives an independent set.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.Map;

public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    DataSet copy();

    /** Keeps the rows matching "column in param", param a collection in params. */
    DataSet filter(String expression, Map<String, Object> params);

    /** Replaces a column by a long constant expression such as "0L". */
    DataSet updateField(String column, String expression);

    @Override
    void close();
}
