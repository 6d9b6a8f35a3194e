/*
 * Turns one builder's next method into a function object. The constructor stores the receiver with
 * the owner class, method name and descriptor, and invoke calls next on that receiver.
 */
package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import javax.swing.JComponent
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 in the base constructor matches the single JComponent parameter of the function type
 * implemented here.
 */
class FragmentedDialogCommandlineBuilderProcessTextComponentClosure(receiver: Any?) : FunctionReferenceImpl(1, receiver,
                                                                                                             FragmentedDialogCommandlineBuilder::class.java,
                                                                                                             "next",
                                                                                                             "next(Ljavax/swing/JComponent;)Ljavax/swing/JComponent;",
                                                                                                             0),
                                                                                       (JComponent) -> Any? {
  /**
   * A receiver that is not a builder throws a ClassCastException.
   */
  override fun invoke(component: JComponent): JComponent {
    return (this.receiver as FragmentedDialogCommandlineBuilder<*>).next(component)
  }
}
