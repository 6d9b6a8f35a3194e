/*
 * A single shared one-argument function that maps a path to its parent, described as a reference
 * to Path.getParent.
 */
package com.intellij.platform.ijent.bundledBinaries

import java.nio.file.Path
import kotlin.jvm.internal.FunctionReferenceImpl

internal object ProductionIjentExecFileProviderGitRootClosure2x1 : FunctionReferenceImpl(1, Path::class.java, "getParent", "getParent()Ljava/nio/file/Path;", 0), Function1<Path, Any?> {
  /**
   * Yields null when the path has no parent, such as a root.
   */
  override fun invoke(p0: Path): Path? = p0.parent
}
