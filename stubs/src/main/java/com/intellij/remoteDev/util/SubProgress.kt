// Stand-in for the host platform's sub-progress: a part of a progress indicator (here the same indicator).
package com.intellij.remoteDev.util

import com.intellij.openapi.progress.ProgressIndicator

fun ProgressIndicator.createSubProgress(fraction: Double): ProgressIndicator = this
