/*
 * Stand-in for the host platform's QFilter (not the real one), written from this project's callers.
 * One condition (property path, operator, value) with "and"/"or" conditions chained on it, each chained
 * filter counting as one parenthesised group, evaluated left to right. and/or change this filter and return it.
 * Operators: =, !=, >, >=, <, <=, in, like (with %).
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.orm.Values;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>(2);
    private final List<Boolean> nestIsAnd = new ArrayList<>(2);

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.TRUE);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(Boolean.FALSE);
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter and its chained filters name. */
    public List<String> getProperties() {
        List<String> properties = new ArrayList<>(4);
        properties.add(property);
        for (QFilter nest : nests) {
            properties.addAll(nest.getProperties());
        }
        return properties;
    }

    /** Evaluates the filter, reading each property path through the given function. */
    public boolean test(Function<String, Object> reader) {
        boolean result = matches(reader.apply(property));
        for (int i = 0; i < nests.size(); i++) {
            if (nestIsAnd.get(i)) {
                result = result && nests.get(i).test(reader);
            } else {
                result = result || nests.get(i).test(reader);
            }
        }
        return result;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return Values.compare(actual, value) == 0;
            case "!=":
                return Values.compare(actual, value) != 0;
            case ">":
                return Values.compare(actual, value) > 0;
            case ">=":
                return Values.compare(actual, value) >= 0;
            case "<":
                return Values.compare(actual, value) < 0;
            case "<=":
                return Values.compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "like":
                String pattern = String.valueOf(value).replaceAll("([\\\\.\\[\\]{}()*+?^$|])", "\\\\$1").replace("%", ".*").replace("_", ".");
                return actual != null && actual.toString().matches(pattern);
            default:
                throw new IllegalArgumentException("unknown compare operator " + cp);
        }
    }

    private boolean in(Object actual) {
        Collection<?> candidates = value instanceof Collection ? (Collection<?>) value
                : value instanceof Object[] ? Arrays.asList((Object[]) value) : Arrays.asList(value);
        for (Object candidate : candidates) {
            if (Values.compare(actual, candidate) == 0) {
                return true;
            }
        }
        return false;
    }
}
