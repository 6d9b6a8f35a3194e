// Stand-in for the IDE platform's console view: text printed with a content type, hyperlinks, a process attached.
package com.intellij.execution.ui

import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.execution.process.ProcessHandler
import com.intellij.openapi.Disposable

interface ConsoleView : Disposable {
  fun print(text: String, contentType: ConsoleViewContentType)
  fun printHyperlink(hyperlinkText: String, info: HyperlinkInfo?)
  fun clear()
  fun scrollTo(offset: Int)
  fun attachToProcess(processHandler: ProcessHandler)
  fun addMessageFilter(filter: Filter)
}
