/*
 * Converts between JSON text and maps or arbitrary objects using Jackson. Each call builds a fresh
 * ObjectMapper through newMapper, so floating-point numbers are read as BigDecimal rather than
 * double and no mapper state is shared between calls. A null input gives null in both directions,
 * and Jackson failures are rethrown as FentatraException with the offending text in the message.
 */
package com.fentatra.base.util;

import com.fentatra.base.exception.FentatraException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class JsonUtils {

   private JsonUtils() {
   }

   /**
    * LinkedHashMap keeps keys in the order they appear in the JSON, so {"b":1,"a":2} iterates b
    * before a.
    */
   public static Map<String, Object> jsonToMap(final String json) {
      return parse(json, new TypeReference<LinkedHashMap<String, Object>>() {
      });
   }

   /**
    * Every value must be readable by Jackson as a string; a value it cannot read that way fails
    * the whole parse with FentatraException.
    */
   public static Map<String, String> jsonToStringMap(final String json) {
      return parse(json, new TypeReference<LinkedHashMap<String, String>>() {
      });
   }

   private static <T> T parse(final String json, final TypeReference<T> typeReference) {
      if (json == null) {
         return null;
      }

      final ObjectMapper mapper = newMapper();
      try {
         return mapper.readValue(json, typeReference);
      } catch (final IOException e) {
         throw new FentatraException("Unable to parse JSON: " + json, e);
      }
   }

   private static ObjectMapper newMapper() {
      final ObjectMapper mapper = new ObjectMapper();
      // Preserve the precision of floating-point values
      mapper.enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
      return mapper;
   }

   /**
    * Unlike parse, the error message adds Jackson's own description before the input text.
    */
   public static <T> T toObject(final String json, final Class<T> clazz) {
      if (json == null) {
         return null;
      }

      final ObjectMapper mapper = newMapper();
      try {
         return mapper.readValue(json, clazz);
      } catch (final IOException e) {
         throw new FentatraException("Unable to parse JSON (" + e.getMessage() + "): " + json, e);
      }
   }

   public static String mapToJson(final Map<String, Object> map) {
      return toJson(map);
   }

   public static String stringMapToJson(final Map<String, String> map) {
      return toJson(map);
   }

   /**
    * A null object gives Java null, not the JSON literal null; apart from the float-reading
    * option, the mapper keeps Jackson's default serialization.
    */
   public static String toJson(final Object object) {
      if (object == null) {
         return null;
      }

      final ObjectMapper mapper = newMapper();
      try {
         return mapper.writeValueAsString(object);
      } catch (final IOException e) {
         throw new FentatraException("Unable to write JSON (" + e.getMessage() + "): " + object, e);
      }
   }

}
