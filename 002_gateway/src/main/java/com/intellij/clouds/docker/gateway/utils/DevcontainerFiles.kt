package com.intellij.clouds.docker.gateway.utils

import com.intellij.docker.agent.devcontainers.DevcontainerPaths
import com.intellij.psi.PsiFile
import java.nio.file.Path

/** A `devcontainer.json` under a `.devcontainer` folder, or a `.devcontainer.json`: a file the sources folder can be found for. */
fun PsiFile.isDevcontainerFile(): Boolean {
  if (name != "devcontainer.json" && name != ".devcontainer.json") return false
  val path = virtualFile?.path ?: return false
  // The name alone isn't enough; a file whose sources folder can't be computed doesn't count.
  return DevcontainerPaths.computeSourcesMountPath(Path.of(path)) != null
}
