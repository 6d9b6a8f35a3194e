// Stand-in for the IDE platform's settings validation failure: its message is shown to the user.
package com.intellij.openapi.options

open class ConfigurationException @JvmOverloads constructor(message: String?, val title: String? = null) : Exception(message)
