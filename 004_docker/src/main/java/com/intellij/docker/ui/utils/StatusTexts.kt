package com.intellij.docker.ui.utils

import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.StatusText

/** Sets the status text as a link that runs [onClick] (an empty table's "add" text, for example). */
fun StatusText.setText(text: String, attributes: SimpleTextAttributes = StatusText.DEFAULT_ATTRIBUTES, onClick: () -> Unit): StatusText =
  clear().appendText(text, attributes) { onClick() }
