/*
 * Converts objects to and from org.json objects by reflection over every instance field of the
 * class and its superclasses. Serialization walks the fields gathered by getFields and skips
 * static fields and those marked Unexpose. It takes the key from Expose when that gives a
 * non-empty name, and writes primitives, strings, SparseIntArray, lists and any other type as a
 * nested object. Deserialization creates the target with its no-argument constructor and applies
 * the same skip and naming rules, so the keys toJson writes are the keys fromJson reads. The
 * public entry points catch failures, log them and return an empty string or null.
 */
package com.selmetix.qfsdk.utils;

import android.util.Log;
import android.util.SparseIntArray;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 序列化/反序列化类，使用标签注释里的属性序列化TAG:Expose和Unexpose
 */
public class JsonUtils {
    private static final String TAG = JsonUtils.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * 将类序列化成json字符串
     * @param o 类对象
     * @return json字符串
     */
    public static String toJson(Object o) {
        // Any reflection or JSON failure, including a null argument, ends in the catch below, so
        // callers get an empty string instead of an exception.
        try {
            return toJsonObject(o).toString();
        } catch (Exception e) {
            Log.e(TAG, "Serialized json failed!", e);
        }
        return "";
    }

    /**
     * Unlike toJson, failures propagate to the caller; nested objects and list elements recurse
     * through here, so one failure anywhere aborts the whole tree.
     */
    public static JSONObject toJsonObject(Object o) throws Exception {
        ArrayList<Field> fields = new ArrayList<>();
        getFields(o.getClass(), fields);
        JSONObject json = new JSONObject();
        for (Field field : fields) {
            toJson(json, field, o);
        }
        return json;
    }

    /**
     * 将属性填充如json会话中
     * @param json  json会话
     * @param field 属性对象
     * @param o     原消息实例
     * @throws Exception IllegalAccessException,NoSuchFieldException
     */
    private static void toJson(JSONObject json, Field field, Object o) throws Exception {
        int modifiers = field.getModifiers();
        // Static fields belong to the class, not the instance, so they are never written.
        if(Modifier.isStatic(modifiers)) {
            return;
        }

        Class<?> type = field.getType();
        String name = field.getName();
        Unexpose unexpose = field.getAnnotation(Unexpose.class);
        // Unexpose is checked first, so a field carrying both annotations is skipped.
        if (unexpose != null) {
            return;
        }
        // Fields without Expose are still written, under their Java name; Expose only renames.
        Expose expose = field.getAnnotation(Expose.class);
        if (expose != null) {
            String sn = expose.SerializedName();
            if (!sn.isEmpty()) {
                name = sn;
            }
        }

        // Needed before reading non-public fields; without it field.get throws
        // IllegalAccessException.
        field.setAccessible(true);
        try {
            // Null references are left out of the JSON entirely rather than written as JSON null;
            // primitive fields box to a non-null value and always pass.
            if (field.get(o) == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        // Only int, boolean, long and float are handled as primitives here; any type not named in
        // this chain falls to the recursive branch at the end.
        if (type == int.class) {
            json.put(name, field.getInt(o));
        } else if (type == boolean.class) {
            json.put(name, field.getBoolean(o));
        } else if (type == long.class) {
            json.put(name, field.getLong(o));
        } else if (type == float.class) {
            json.put(name, field.getFloat(o));
        } else if (type == String.class) {
            json.put(name, field.get(o));
        } else if (type == SparseIntArray.class) {
            // Keys become string property names: a map holding 3→7 and 10→2 is written as
            // {"3":7,"10":2}.
            SparseIntArray intarray = (SparseIntArray)field.get(o);
            if (intarray == null) {
                return;
            }
            JSONObject obj = new JSONObject();
            int size = intarray.size();
            for (int i = 0; i < size; i++) {
                obj.put(String.valueOf(intarray.keyAt(i)), intarray.valueAt(i));
            }
            json.put(name, obj);
        } else if (type == List.class || type == ArrayList.class) {
            List<?> list = (List<?>)field.get(o);
            if (list == null) {
                return;
            }
            int size = list.size();
            JSONArray array = new JSONArray();
            for (int i = 0; i < size; i++) {
                Object object = list.get(i);
                // Only null, these boxed types and strings are stored as plain values. Any other
                // element type is serialized recursively as a JSON object.
                if (object == null
                        || object instanceof Integer
                        || object instanceof Long
                        || object instanceof Boolean
                        || object instanceof Float
                        || object instanceof String) {
                    array.put(list.get(i));
                } else {
                    array.put(toJsonObject(list.get(i)));
                }
            }
            json.put(name, array);
        } else {
            // Any other field type is treated as a nested object and serialized through its own
            // fields.
            json.put(name, toJsonObject(field.get(o)));
        }
    }

    /**
     * 以下反序列化
     * @param in    json字符串的输入流
     * @param c     json字符串要转换成类对象的类型
     * @param <T>   转换的类对象类型
     * @return      类对象
     */
    public static <T> T fromJson(InputStream in, Class<T> c) {
        // Lines are joined without separators; JSON tolerates this because line breaks may only
        // appear as whitespace between tokens.
        StringBuilder sb = new StringBuilder();
        Scanner scanner = new Scanner(in);
        while (scanner.hasNextLine()) {
            sb.append(scanner.nextLine());
        }
        // Closing the scanner also closes the input stream.
        scanner.close();
        return fromJson(sb.toString(), c);
    }

    /**
     * 以下反序列化
     * @param json  json字符串
     * @param c     json字符串要转换成类对象的类型
     * @param <T>   转换的类对象类型
     * @return      类转换类对象
     */
    public static <T> T fromJson(String json, Class<T> c) {
        try {
            // Malformed JSON text throws here and is logged, giving null.
            return fromJson(new JSONObject(json), c);
        } catch (Exception e) {
            Log.e(TAG, "Deserialized json failed!", e);
        }
        return null;
    }

    /**
     * 以下反序列化
     * @param json  json会话
     * @param c     json会话要转换成类对象的类型
     * @param <T>   转换的类对象类型
     * @return      类转换类对象
     */
    private static <T> T fromJson(JSONObject json, Class<T> c) {
        try {
            // newInstance needs an accessible no-argument constructor; without one the exception
            // is logged and null returned.
            T t = c.newInstance();
            ArrayList<Field> fields = new ArrayList<>();
            getFields(c, fields);
            for (Field field : fields) {
                // A failure on any single field throws out of this loop and discards the whole
                // object.
                fromJson(t, field, json);
            }
            return t;
        } catch (Exception e) {
            Log.e(TAG, "Deserialized json failed!", e);
        }
        return null;
    }

    /**
     * 以下反序列化
     * @param t         类转换类对象
     * @param field     类转换类对象的属性
     * @param object    json中的转换格式对象
     * @param <T>       转换的类对象类型
     * @throws Exception IllegalAccessException,NoSuchFieldException
     */
    private static <T> void fromJson(T t, Field field, JSONObject object)
            throws Exception {
        int modifiers = field.getModifiers();
        if(Modifier.isStatic(modifiers)) {
            return;
        }

        Class<?> type = field.getType();
        String name = field.getName();
        Unexpose unexpose = field.getAnnotation(Unexpose.class);
        if (unexpose != null) {
            return;
        }
        Expose expose = field.getAnnotation(Expose.class);
        if (expose != null) {
            String sn = expose.SerializedName();
            if (!sn.isEmpty()) {
                name = sn;
            }
        }

        // Keys missing from the JSON leave the field at whatever the constructor set.
        if (!object.has(name)) {
            return;
        }
        field.setAccessible(true);

        // An explicit JSON null also leaves the field unchanged.
        if (object.isNull(name)) {
            return;
        }
        if (type == int.class) {
            field.setInt(t, object.getInt(name));
        } else if (type == boolean.class) {
            field.setBoolean(t, object.getBoolean(name));
        } else if (type == long.class) {
            field.setLong(t, object.getLong(name));
        } else if (type == float.class) {
            // JSON numbers are read as double and narrowed, so precision beyond float is lost.
            field.setFloat(t, (float)object.getDouble(name));
        } else if (type == String.class) {
            String string = object.getString(name);
            // The literal text "null" is restored as a null reference, so a real string "null"
            // cannot round-trip.
            field.set(t, "null".equals(string) ? null : string);
        } else if (type == SparseIntArray.class) {
            JSONObject array = object.getJSONObject(name);
            SparseIntArray map = new SparseIntArray();
            Iterator keys = array.keys();
            while (keys.hasNext()) {
                String key = (String)keys.next();
                // Each property name must parse as an integer: {"3":7} yields key 3 with value 7,
                // while a non-numeric key throws NumberFormatException and fails the whole object.
                map.put(Integer.parseInt(key), array.getInt(key));
            }
            field.set(t, map);
        } else if (type == List.class || type == ArrayList.class) {
            // The element class comes from the field's declared type argument, e.g. List<Long>
            // gives Long; a raw List has no ParameterizedType and the cast throws.
            Class<?> actType = (Class<?>)((ParameterizedType)field
                    .getGenericType()).getActualTypeArguments()[0];
            ArrayList list = new ArrayList();
            JSONArray array = object.getJSONArray(name);
            if (actType == Integer.class) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getInt(i));
                }
            } else if (actType == Boolean.class) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getBoolean(i));
                }
            } else if (actType == Long.class) {
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getLong(i));
                }
            } else if (actType == Float.class) {
                for (int i = 0; i < array.length(); i++) {
                    list.add((float)array.getDouble(i));
                }
            } else if (actType == String.class) {
                for (int i = 0; i < array.length(); i++) {
                    String string = array.getString(i);
                    list.add("null".equals(string) ? null : string);
                }
            } else {
                for (int i = 0; i < array.length(); i++) {
                    // A nested element that is null or fails to convert is added as null rather than
                    // stopping the list.
                    list.add(array.isNull(i) ? null : fromJson(array.getJSONObject(i), actType));
                }
            }
            // A fresh ArrayList replaces any list the constructor created.
            field.set(t, list);
        } else {
            // The nested conversion catches its own errors and returns null, so a bad nested
            // object assigns null here instead of aborting; a value that is not a JSON object
            // still throws from getJSONObject.
            field.set(t, fromJson(object.getJSONObject(name), type));
        }
    }

    /**
     * 递归获取属性
     * @param c     类名称
     * @param fields 字段数组
     */
    private static void getFields(Class<?> c, ArrayList<Field> fields) {
        // getDeclaredFields includes private fields but not inherited ones, hence the walk up the
        // hierarchy; subclass fields come first, so in toJson a parent field with the same key is
        // put later and overwrites the value.
        for (Field f : c.getDeclaredFields()) {
            fields.add(f);
        }
        c = c.getSuperclass();
        // The walk stops at Object, whose fields are never collected.
        if (c != Object.class) {
            getFields(c, fields);
        }
    }
}
