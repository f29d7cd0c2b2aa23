/*
 * Converts Date fields to and from JSON strings for Gson, using the same shared server date
 * formatter in both directions so that written text parses back. Any failure is rethrown as a
 * JsonParseException that carries only a short message and drops the cause.
 */
package com.mimelor.internal;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * 
 * 
 * DateTimeSerializer class
 * 
 * Date time format serializers for Gson parser
 * 
 */
public class DateTimeSerializer implements JsonSerializer<Date>,
		JsonDeserializer<Date> {
	@Override
	public JsonElement serialize(Date src, Type srcType,
			JsonSerializationContext context) {
		try {
			return new JsonPrimitive(Utility.SERVER_DATE_FORMATTER.format(src));
		} catch (Exception e) {
			throw new JsonParseException("serialize: Invalid Date Format");
		}
	}

	@Override
	public Date deserialize(JsonElement json, Type type,
			JsonDeserializationContext context) throws JsonParseException {
		try {
			// A JSON object or array makes getAsJsonPrimitive throw, and text the formatter
			// rejects makes parse throw.
			return Utility.SERVER_DATE_FORMATTER.parse(json.getAsJsonPrimitive()
					.getAsString());
		} catch (Exception e) {
			throw new JsonParseException("deserialize: Invalid Date Format");
		}
	}
}
