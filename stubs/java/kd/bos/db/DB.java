/*
 * Stand-in for the host platform's DB (not the real one), written from this project's callers.
 * Runs "update <table> set <column> = ? where <column> = ?" batches on the in-memory store; the table and
 * columns are mapped to the entity and header fields through the schemas (table name, alias "f" + name).
 */
package kd.bos.db;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.Values;

public class DB {

    private static final Pattern UPDATE = Pattern.compile(
            "\\s*update\\s+(\\w+)\\s+set\\s+(\\w+)\\s*=\\s*\\?\\s+where\\s+(\\w+)\\s*=\\s*\\?\\s*", Pattern.CASE_INSENSITIVE);

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        Matcher matcher = UPDATE.matcher(sql);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("unsupported statement " + sql);
        }
        int[] counts = new int[params.size()];
        for (Map.Entry<String, Map<Object, DynamicObject>> table : DataStore.tables().entrySet()) {
            MainEntityType type = EntityMetadataCache.getDataEntityType(table.getKey());
            if (!type.getTable().equalsIgnoreCase(matcher.group(1))) {
                continue;
            }
            String setField = fieldOf(type, matcher.group(2));
            String whereField = fieldOf(type, matcher.group(3));
            for (int i = 0; i < counts.length; i++) {
                for (DynamicObject record : table.getValue().values()) {
                    if (Values.compare(record.get(whereField), params.get(i)[1]) == 0) {
                        record.set(setField, params.get(i)[0]);
                        counts[i]++;
                    }
                }
            }
        }
        return counts;
    }

    private static String fieldOf(MainEntityType type, String column) {
        for (IDataEntityProperty prop : type.getProperties()) {
            if (prop.getAlias().equalsIgnoreCase(column)) {
                return prop.getName();
            }
        }
        throw new IllegalArgumentException("no column " + column + " in " + type.getTable());
    }
}
