/*
 * Stand-in for the host platform's SerializationUtils (not the real one), written from this project's callers.
 * JSON text through fastjson; Java serialization encoded as Base64.
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static String serializeToBase64(Object obj) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException("cannot serialize " + obj, e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
}
