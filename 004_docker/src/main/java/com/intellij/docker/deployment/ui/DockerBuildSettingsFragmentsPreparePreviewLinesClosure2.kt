package com.intellij.docker.deployment.ui

import java.io.File

/** How the build command preview shows a path: with forward slashes, as it is typed in the configuration. */
internal object DockerBuildSettingsFragmentsPreparePreviewLinesClosure2 : (File) -> String {
  override fun invoke(file: File): String = file.path.replace(File.separatorChar, '/')
}
