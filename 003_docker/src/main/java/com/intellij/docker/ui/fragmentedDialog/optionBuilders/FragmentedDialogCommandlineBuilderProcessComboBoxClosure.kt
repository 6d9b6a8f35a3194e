/*
 * Exposes a FragmentedDialogCommandlineBuilder's next method as a one-argument function value,
 * bound to the receiver passed in.
 */
package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import javax.swing.JComponent
import kotlin.jvm.internal.FunctionReferenceImpl

class FragmentedDialogCommandlineBuilderProcessComboBoxClosure(
  receiver: Any?,
) : FunctionReferenceImpl(1,
                          receiver,
                          FragmentedDialogCommandlineBuilder::class.java,
                          "next",
                          "next(Ljavax/swing/JComponent;)Ljavax/swing/JComponent;",
                          0), (JComponent) -> Any? {
  /**
   * The declared Any? result is narrowed to JComponent by returning next's value directly.
   */
  override fun invoke(component: JComponent): JComponent {
    return (this.receiver as FragmentedDialogCommandlineBuilder<*>).next(component)
  }
}
