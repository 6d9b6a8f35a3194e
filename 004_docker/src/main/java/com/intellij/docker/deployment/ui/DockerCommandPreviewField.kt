package com.intellij.docker.deployment.ui

import javax.swing.JTextArea

/** The read-only preview of the commands a run configuration runs: one command-line piece per row. */
class DockerCommandPreviewField : JTextArea() {
  fun setSplittedText(lines: List<String>) {
    text = lines.joinToString("\n")
  }
}
