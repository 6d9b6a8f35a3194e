package com.intellij.docker.view.details

import org.jetbrains.annotations.Nls

/** An editor of a runtime's details shown under [title]. */
abstract class DockerRuntimeEditorBase(@Nls val title: String) {
  /** Help topic of the editor; none unless a subclass names one. */
  open val contextHelpId: String? get() = null
}
