/*
 * Stand-in for the host platform's row implementation (no host class of this name), written from this project's callers.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.orm.Values;

/**
 * Row read from the map it was built with, held by reference; getInteger narrows the Values.toLong
 * result with intValue, so large values wrap.
 */
public class MapRow implements Row {

    private final Map<String, Object> values;

    public MapRow(Map<String, Object> values) {
        this.values = values;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public Object get(String column) {
        return values.get(column);
    }

    @Override
    public BigDecimal getBigDecimal(String column) {
        return Values.toBigDecimal(get(column));
    }

    @Override
    public Date getDate(String column) {
        return Values.toDate(get(column));
    }

    @Override
    public Integer getInteger(String column) {
        Long value = Values.toLong(get(column));
        return value == null ? null : value.intValue();
    }

    @Override
    public Long getLong(String column) {
        return Values.toLong(get(column));
    }

    @Override
    public String getString(String column) {
        return Values.toStr(get(column));
    }
}
