/*
 * Fills an object's public instance fields from a JSONObject by matching each field name to a key.
 * create builds the object with its no-argument constructor and then fills it the same way.
 */
package com.cyveren.lib.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * Copies the keys of a JSON object into the public fields of the same name.
 */
public class ReflectionFactory {

	public static void fillProperty(JSONObject json, Object object) throws Exception {
		for (Field field : object.getClass().getFields()) {
			String name = field.getName();
			// Static and final fields are skipped, as are keys that are missing or JSON null, so
			// those fields keep their current values.
			if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || !json.has(name)
					|| json.isNull(name)) {
				continue;
			}
			// Only String, int, long, double, float and boolean fields are set; fields of any
			// other type are left as they are.
			Class<?> type = field.getType();
			if (type == String.class) {
				// The org.json getters convert where they can, and otherwise throw JSONException,
				// which ends the whole fill.
				field.set(object, json.getString(name));
			} else if (type == int.class) {
				field.setInt(object, json.getInt(name));
			} else if (type == long.class) {
				field.setLong(object, json.getLong(name));
			} else if (type == double.class || type == float.class) {
				// For a float field the double is narrowed by the cast; field.set then unboxes the
				// Float or Double into the primitive field.
				field.set(object, type == double.class ? json.getDouble(name) : (float) json.getDouble(name));
			} else if (type == boolean.class) {
				field.setBoolean(object, json.getBoolean(name));
			}
		}
	}

	public static Object create(JSONObject json, Class<?> clazz) throws Exception {
		// Requires a no-argument constructor, and any reflection failure propagates as the
		// declared Exception.
		Object object = clazz.getDeclaredConstructor().newInstance();
		fillProperty(json, object);
		return object;
	}
}
