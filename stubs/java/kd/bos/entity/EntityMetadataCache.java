/*
 * Stand-in for the host platform's EntityMetadataCache (not the real one), written from this project's callers.
 * Reads an entity's type from the class path resource schemas/<number>.json and caches it.
 */
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>(32);

    public static MainEntityType getDataEntityType(String number) {
        return CACHE.computeIfAbsent(number, EntityMetadataCache::readSchema);
    }

    private static MainEntityType readSchema(String number) {
        JSONObject schema = readResource("schemas/" + number + ".json");
        MainEntityType type = new MainEntityType(number, schema.containsKey("idtype") ? schema.getString("idtype") : "long");
        if (schema.containsKey("table")) {
            type.setTable(schema.getString("table"));
        }
        addFields(type, schema.getJSONObject("fields"));
        JSONObject entries = schema.getJSONObject("entries");
        if (entries != null) {
            for (String entry : entries.keySet()) {
                addFields(type.addEntry(entry), entries.getJSONObject(entry));
            }
        }
        return type;
    }

    private static void addFields(EntityType type, JSONObject fields) {
        if (fields != null) {
            for (Map.Entry<String, Object> field : fields.entrySet()) {
                type.addField(field.getKey(), String.valueOf(field.getValue()));
            }
        }
    }

    private static JSONObject readResource(String path) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalArgumentException("no schema " + path);
            }
            return JSON.parseObject(in, JSONObject.class, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
