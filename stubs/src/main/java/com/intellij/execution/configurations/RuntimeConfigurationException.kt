// Stand-in for the IDE platform's configuration check failures (shown as validation messages).
package com.intellij.execution.configurations

import com.intellij.openapi.options.ConfigurationException

open class RuntimeConfigurationException @JvmOverloads constructor(message: String?, title: String? = null) : ConfigurationException(message, title) {
  /** What fixes the configuration, offered with the message. */
  var quickFix: Runnable? = null
}

class RuntimeConfigurationError @JvmOverloads constructor(message: String?, title: String? = null) : RuntimeConfigurationException(message, title)

class RuntimeConfigurationWarning @JvmOverloads constructor(message: String?, title: String? = null) : RuntimeConfigurationException(message, title) {
  constructor(message: String?, quickFix: Runnable?) : this(message) {
    this.quickFix = quickFix
  }
}
