// Stand-in for the host platform's API: entity types read from metadata/<name>.json on the class path.
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            JSONObject meta = readMeta(name);
            boolean bill = meta != null && "bill".equals(meta.getString("kind"));
            type = bill ? new BillEntityType(name, meta) : new MainEntityType(name, meta);
            TYPES.put(name, type);
        }
        return type;
    }

    /** The raw metadata of a form or entity, or null when there is none. */
    public static JSONObject readMeta(String name) {
        String text = readText("metadata/" + name + ".json");
        return text == null ? null : JSON.parseObject(text, Feature.OrderedField);
    }

    /** A class path resource as text, or null when there is none. */
    public static String readText(String path) {
        try (InputStream in = MetadataServiceHelper.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
