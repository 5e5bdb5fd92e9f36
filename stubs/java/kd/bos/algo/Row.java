/*
 * Stand-in for the host platform's Row (not the real one), written from this project's callers.
 * One row of a DataSet, read by column name (the alias, or the path as written).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(String column);

    BigDecimal getBigDecimal(String column);

    Date getDate(String column);

    Integer getInteger(String column);

    Long getLong(String column);

    String getString(String column);
}
