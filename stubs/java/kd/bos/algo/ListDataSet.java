/*
 * Stand-in for the host platform's DataSet implementation (no host class of this name), written from this
 * project's callers. A list of rows with a read cursor.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.orm.Values;

public class ListDataSet implements DataSet {

    private final List<Row> rows;
    private int cursor;

    public ListDataSet(List<Row> rows) {
        this.rows = rows;
    }

    @Override
    public DataSet copy() {
        return new ListDataSet(new ArrayList<>(rows));
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        // Only "column in param" is parsed and any other filter throws, where the platform's
        // DataSet takes general filter expressions.
        String[] parts = expression.trim().split("\\s+");
        if (parts.length != 3 || !"in".equalsIgnoreCase(parts[1])) {
            throw new IllegalArgumentException("unsupported filter " + expression);
        }
        Collection<?> candidates = (Collection<?>) params.get(parts[2]);
        List<Row> kept = new ArrayList<>(rows.size());
        for (Row row : rows) {
            for (Object candidate : candidates) {
                if (Values.compare(row.get(parts[0]), candidate) == 0) {
                    kept.add(row);
                    break;
                }
            }
        }
        return new ListDataSet(kept);
    }

    @Override
    public DataSet updateField(String column, String expression) {
        String text = expression.trim();
        // Only a long literal with one suffix character, such as "0L", is read; the platform
        // evaluates the expression.
        Long constant = Long.parseLong(text.substring(0, text.length() - 1));
        List<Row> updated = new ArrayList<>(rows.size());
        for (Row row : rows) {
            Map<String, Object> values = new HashMap<>(((MapRow) row).getValues());
            values.put(column, constant);
            updated.add(new MapRow(values));
        }
        return new ListDataSet(updated);
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(cursor++);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    @Override
    public void close() {
        cursor = rows.size();
    }
}
