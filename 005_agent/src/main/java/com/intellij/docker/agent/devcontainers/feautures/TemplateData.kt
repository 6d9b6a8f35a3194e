/*
 * Holds one template's metadata. Its options arrive as a JSON object keyed by option id, and
 * TemplateOptionDeserializer turns that object into a list.
 */
package com.intellij.docker.agent.devcontainers.feautures

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * When the constructor is called directly, options defaults to null, while platforms and files
 * default to empty lists.
 */
data class TemplateData(
    val id: String,
    val version: String,
    val name: String,
    val description: String?,
    val documentationURL: String?,
    val licenseURL: String?,
    @JsonDeserialize(using = TemplateOptionDeserializer::class)
    val options: List<TemplateOption>? = null,
    val platforms: List<String> = emptyList(),
    val files: List<String> = emptyList(),
    val owner: String?,
    val publisher: String?,
)
