// Stand-in for the IDE platform's runInEdt: now when on the UI thread, else posted to it.
package com.intellij.openapi.application

import java.awt.EventQueue

/**
 * The modality state is ignored here, unlike the platform.
 */
fun runInEdt(modalityState: ModalityState? = null, runnable: () -> Unit) {
  if (EventQueue.isDispatchThread()) runnable() else ApplicationManager.getApplication().invokeLater(runnable)
}
