/*
 * Describes one template option. The deserializer replaces id with the key the option is stored
 * under.
 */
package com.intellij.docker.agent.devcontainers.feautures

data class TemplateOption(
    val id: String?,
    val type: String,
    val description: String = "",
    val proposals: List<String> = emptyList(),
    val enum: List<String> = emptyList(),
    val default: String
)
