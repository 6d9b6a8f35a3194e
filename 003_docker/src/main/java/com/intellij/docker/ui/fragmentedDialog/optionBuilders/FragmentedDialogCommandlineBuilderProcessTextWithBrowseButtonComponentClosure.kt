/*
 * Presents the bound receiver's next method as a (JComponent) -> Any? function, sending each call
 * straight to FragmentedDialogCommandlineBuilder.next.
 */
package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import javax.swing.JComponent
import kotlin.jvm.internal.FunctionReferenceImpl

class FragmentedDialogCommandlineBuilderProcessTextWithBrowseButtonComponentClosure(
  receiver: Any?,
) : FunctionReferenceImpl(1,
                          receiver,
                          FragmentedDialogCommandlineBuilder::class.java,
                          "next",
                          "next(Ljavax/swing/JComponent;)Ljavax/swing/JComponent;",
                          0), (JComponent) -> Any? {
  /**
   * There is no null check on the receiver, so a null receiver fails at the cast.
   */
  override fun invoke(component: JComponent): JComponent {
    return (this.receiver as FragmentedDialogCommandlineBuilder<*>).next(component)
  }
}
