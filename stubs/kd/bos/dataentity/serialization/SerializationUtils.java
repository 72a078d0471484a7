// Stand-in for the host platform's serializer (kd.bos): JSON via fastjson; rows are written as their property values.
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;

public class SerializationUtils {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        // A row is written as its values (entries as arrays, references as nested rows).
        ObjectSerializer row = (JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) ->
                serializer.write(object == null ? null : ((DynamicObject) object).values());
        // A multi-language text is written as {"zh_CN": text}.
        ObjectSerializer text = (JSONSerializer serializer, Object object, Object fieldName, Type fieldType, int features) ->
                serializer.write(object == null ? null : Collections.singletonMap("zh_CN", ((LocaleString) object).getLocaleValue()));
        CONFIG.put(DynamicObject.class, row);
        CONFIG.put(LocaleString.class, text);
        CONFIG.put(OrmLocaleValue.class, text);
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object, CONFIG, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }
}
