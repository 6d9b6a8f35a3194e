/*
 * Converts objects to JSON text and back through one shared Jackson mapper that knows Kotlin
 * classes and skips unknown properties, so extra fields in engine answers do not fail a read.
 */
package com.intellij.docker.agent.util

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule

/** Lenient mapper: unknown properties are skipped. */
val defaultJsonMapper: ObjectMapper = ObjectMapper().registerKotlinModule()
  .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

fun Any.toJson(mapper: ObjectMapper = defaultJsonMapper): String = mapper.writeValueAsString(this)

fun <T> String.mapJsonTo(type: TypeReference<T>, mapper: ObjectMapper = defaultJsonMapper): T = mapper.readValue(this, type)

/**
 * Only T's class reaches the mapper, so the type arguments of a generic T are lost; the
 * TypeReference overload keeps them.
 */
inline fun <reified T> String.mapJsonTo(): T = defaultJsonMapper.readValue(this, T::class.java)
