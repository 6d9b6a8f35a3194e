// Stand-in for the IDE platform's progress indicator that forwards its state (such as cancel) to delegates.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.progress.ProgressIndicator

interface ProgressIndicatorEx : ProgressIndicator {
  fun addStateDelegate(delegate: ProgressIndicatorEx)
}
