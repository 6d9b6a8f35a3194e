/*
 * Wraps one FragmentedDialogCommandlineBuilder as a callable object that passes a component to
 * that builder's next method. The object also carries next's name and JVM signature.
 */
package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import javax.swing.JComponent
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FragmentedDialogCommandlineBuilderClosure(receiver: Any?) : FunctionReferenceImpl(1, receiver,
                                                                                                  FragmentedDialogCommandlineBuilder::class.java,
                                                                                                  "next",
                                                                                                  "next(Ljavax/swing/JComponent;)Ljavax/swing/JComponent;",
                                                                                                  0), (JComponent) -> Any? {
  /**
   * The bound receiver is cast here, so a receiver of another type fails with a ClassCastException
   * when called, not when constructed.
   */
  override fun invoke(component: JComponent): JComponent {
    return (this.receiver as FragmentedDialogCommandlineBuilder<*>).next(component)
  }
}
