/*
 * Converts between JSON and Java objects through one shared ObjectMapper, set up once when the
 * class loads. fromObject writes an object to a string. stringToMap, toObject and toList read JSON
 * into a string map, a single object or a typed list. Each method returns null when its input is
 * null or Jackson throws an IOException, so callers must check for null rather than catch
 * exceptions.
 */
package com.prirorex.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonUtil {
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	static {
		// Properties in the JSON that have no matching field are skipped instead of failing, so
		// input with extra fields still maps onto the target class.
		OBJECT_MAPPER
				.configure(
						DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
						false);
	}

	public static String fromObject(Object object) {

		// A null object gives an empty string, while a write failure below gives null, so the two
		// results mean different things.
		if(null==object){
			return "";
		}
		final StringWriter writer = new StringWriter();
		try {
			OBJECT_MAPPER.writeValue(writer, object);
		} catch (final IOException e) {
			return null;
		}
		return writer.toString();
	}

	public static Map<String, String> stringToMap(String json) {
		if (json == null)
			return null;
		try {
			// The anonymous subclass keeps the generic type at runtime, so values come back typed
			// as String in a HashMap.
			final TypeReference<HashMap<String,String>> typeRef = new TypeReference< HashMap<String,String> >(){};
			return OBJECT_MAPPER.readValue(json, typeRef);
		} catch (final IOException e) {
			return null;
		}
	}



	public static <T> T toObject(final InputStream inputStream, final Class<T> tClass) {
		if (inputStream == null) {
			return null;
		}
		try {

			return OBJECT_MAPPER.readValue(inputStream, tClass);
		} catch (final IOException e) {
			return null;
		}
	}

	public static <T> List<T> toList(final InputStream inputStream, final Class<T> tClass) {
		if (inputStream == null) {
			return null;
		}
		try {
			final TypeFactory factory = OBJECT_MAPPER.getTypeFactory();
			// Builds the List-of-tClass type so that each element is bound to tClass rather than
			// to a generic map.
			CollectionType type= factory.constructCollectionType(List.class, tClass);

			final List<T> list = OBJECT_MAPPER.readValue(inputStream, type);
			// A parsed null becomes an empty list here, while a read error below still gives null.
			return list == null ? Collections.emptyList() : list;
		} catch (final IOException e) {
			return null;
		}
	}

}
