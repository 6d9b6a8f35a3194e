/*
 * Turns the next method of FragmentedDialogCommandlineBuilder into a one-argument function over
 * Swing components, bound to one receiver. This lets the builder's next step be passed around as a
 * value.
 */
package com.intellij.docker.ui.fragmentedDialog.optionBuilders

import javax.swing.JComponent
import kotlin.jvm.internal.FunctionReferenceImpl

internal class FragmentedDialogCommandlineBuilderFlagClosure2(receiver: Any?) : FunctionReferenceImpl(1, receiver,
                                                                                                       FragmentedDialogCommandlineBuilder::class.java,
                                                                                                       "next",
                                                                                                       "next(Ljavax/swing/JComponent;)Ljavax/swing/JComponent;",
                                                                                                       0), (JComponent) -> Any? {
  /**
   * The receiver is accepted as Any? and checked only here; the result is whatever next returns
   * for the given component.
   */
  override fun invoke(component: JComponent): JComponent {
    return (this.receiver as FragmentedDialogCommandlineBuilder<*>).next(component)
  }
}
