/*
 * Holds the environment variables and an optional user for a launch.
 */
package com.intellij.docker.ijent

internal data class LaunchParameters(val env: Map<String, String>, val user: String?)
