/*
 * Turns a JSON value that is either one string or an array of strings into a list, so a field can
 * take both shapes. Integer tokens are accepted too and stored as their text through
 * valueAsString. Any other token goes to the context's unexpected-token handler.
 */
package com.intellij.docker.agent.devcontainers.model

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.JsonToken
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

internal class StringOrStringArrayDeserializer : JsonDeserializer<List<String>>() {
  override fun deserialize(jsonParser: JsonParser, deserializationContext: DeserializationContext): List<String> {
    val result: ArrayList<String> = ArrayList<String>()
    when (jsonParser.currentToken()) {
      JsonToken.VALUE_STRING,
      JsonToken.VALUE_NUMBER_INT -> {
        result.add(jsonParser.valueAsString)
      }

      JsonToken.START_ARRAY -> {
        // Reads elements until END_ARRAY, so ["a", 3] gives ["a", "3"], while a nested array or
        // object goes to the handler.
        while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
          when (jsonParser.currentToken()) {
            JsonToken.VALUE_STRING,
            JsonToken.VALUE_NUMBER_INT -> {
              result.add(jsonParser.valueAsString)
            }

            else -> deserializationContext.handleUnexpectedToken(String::class.java, jsonParser)
          }
        }
      }

      else -> {
        // The handler's return value is not used, so if it returns instead of throwing, the result
        // is an empty list.
        deserializationContext.handleUnexpectedToken(String::class.java, jsonParser)
      }
    }
    return result
  }
}
