package json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import mrp.MrpFileUtils;

/**
 * The config.json of an unpacked MRP: its header fields, which the pack page reads back.
 */
public final class ConfigJsonWriter {
    public static String toJson(MrpFileUtils.MrpConfig config) {
        return JSON.toJSONString(config, SerializerFeature.PrettyFormat);
    }
}
