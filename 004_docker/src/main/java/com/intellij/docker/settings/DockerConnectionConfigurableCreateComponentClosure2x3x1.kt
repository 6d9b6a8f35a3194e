/*
 * Resets and rebuilds the configurator editors shown in the connection settings. It clears the
 * executables panel, disposes the main placeholder's current disposable and detaches its
 * component, and empties the contributed and in-progress bookkeeping. It then hands the same
 * placeholders and configurators back to the configurable to be configured afresh.
 */
package com.intellij.docker.settings

import com.intellij.docker.connection.DockerConnectionConfigurator
import com.intellij.docker.ui.utils.ComplementaryCardPanel
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.ui.dsl.builder.Placeholder
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Supplier
import javax.swing.Icon
import javax.swing.JPanel

class DockerConnectionConfigurableCreateComponentClosure2x3x1(
  private val configurable: DockerConnectionConfigurable,
  private val executablesPlaceHolder: JPanel,
  private val mainPlaceholderDisposable: AtomicReference<CheckedDisposable?>,
  private val mainPlaceholder: AtomicReference<Placeholder?>,
  private val executablesPlaceHolderObject: ComplementaryCardPanel,
  private val configurators: List<DockerConnectionConfigurator>,
  text: Supplier<String>, icon: Icon?)
  : AnAction(text, icon) {
  override fun actionPerformed(e: AnActionEvent) {
    // Connection checking is switched off first, while the editors are torn down and rebuilt.
    configurable.myCanCheckConnection = false
    executablesPlaceHolder.removeAll()
    // Both atomic references must already hold values when the action runs; a null in either
    // throws here.
    Disposer.dispose(mainPlaceholderDisposable.get()!!)
    mainPlaceholder.get()!!.component = null
    configurable.myContributedData.clear()
    configurable.myInProgressConfiguratorsSet.clear()
    configurable.configurePlaceHolders(
      executablesPlaceHolderObject,
      configurators, mainPlaceholder,
      mainPlaceholderDisposable)
  }
}
