/*
 * Name-based checks for spotting YAML compose files and files placed directly in a devcontainer
 * folder.
 */
package com.intellij.docker.composeFile

import com.intellij.psi.PsiFile

import org.jetbrains.annotations.ApiStatus

fun isDockerComposeYamlFileName(fileName: String): Boolean {
  val lowerCaseName = fileName.lowercase()
  // Matching ignores case: "Docker-Compose.YML" passes, while "compose.yaml" passes only the
  // broader check below.
  return isYamlFile(lowerCaseName) && lowerCaseName.contains("docker-compose")
}

fun isComposeYamlFileName(fileName: String): Boolean {
  val lowerCaseName = fileName.lowercase()
  return isYamlFile(lowerCaseName) && lowerCaseName.contains("compose")
}

@ApiStatus.Internal
fun isYamlFile(fileName: String): Boolean = fileName.endsWith(".yaml", true) || fileName.endsWith(".yml", true)

fun isFileInDevcontainerFolder(file: PsiFile): Boolean {
  // Only the immediate parent counts, and a file with no virtual file yields false.
  return file.originalFile.virtualFile?.parent?.name == ".devcontainer"
}
