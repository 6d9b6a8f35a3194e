/*
 * Edits a volume binding in a fragmented dialog laid out as a --volume command line: a host-path
 * field, a container-path field and a :ro tag. Each field's init copies the binding's value into
 * the field, and its apply writes the text back, turning blank text into null. The container path
 * must be set, start with "/" and not belong to another binding. The dialog works directly on the
 * settings object it was given.
 */
package com.intellij.docker.settings

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.components.JBTextField
import com.intellij.util.text.nullize
import org.jetbrains.annotations.Nls

/**
 * Edits a volume binding as `--volume host-path:container-path[:ro]` of the server [config]; a container path already
 * bound by another of [existing] is refused. A blank host path gives an anonymous volume.
 */
class DockerVolumeBindingDialog(settings: DockerVolumeBindingImpl,
                                config: DockerCloudConfiguration,
                                existing: List<DockerVolumeBinding>,
                                @Nls okButton: String? = null) {
  /**
   * Collects the container paths of every other binding, leaving out the edited one by equality so
   * it can keep its own path. For example, with bindings for /app and /data, editing the /data one
   * leaves {/app}.
   */
  private val myTakenPaths = existing.filter { it != settings }.mapNotNull { it.containerPath }.toSet()

  private val myDialog = FragmentedDialog.Default(null, DockerBundle.message("DockerVolumeBindingDialog.title"), settings,
                                                  okButtonText = okButton) {
    commandLine("--volume") {
      staticText(JBTextField()) {
        emptyText = DockerBundle.message("DockerVolumeBindingDialog.host.path.placeholder")
        init = { c, m -> c.text = m.hostPath.orEmpty() }
        // nullize(true) also treats whitespace-only text as blank, so "   " is stored as a null
        // host path. Non-blank text is kept as typed.
        apply = { c, m -> m.hostPath = c.text.nullize(true) }
      }
      staticText(JBTextField()) {
        emptyText = DockerBundle.message("DockerVolumeBindingDialog.container.path.placeholder")
        init = { c, m -> c.text = m.containerPath.orEmpty() }
        apply = { c, m -> m.containerPath = c.text.nullize(true) }
        // The checks run in order: missing, not starting with "/", then already bound. For
        // example, "data" fails as not absolute, and "/app" fails while another binding uses it.
        validation = { _, m ->
          val path = m.containerPath
          when {
            path == null -> ValidationInfo(DockerBundle.message("DockerVolumeBindingDialog.validation.container.path.empty"))
            !path.startsWith("/") -> ValidationInfo(DockerBundle.message("DockerVolumeBindingDialog.validation.container.path.not.absolute"))
            path in myTakenPaths -> ValidationInfo(DockerBundle.message("DockerVolumeBindingDialog.validation.container.path.taken", path))
            else -> null
          }
        }
      }
    }
    // The tag is driven by the binding's isReadOnly flag and appears as the :ro suffix of the
    // volume specification.
    tag(":ro") {
      getter = { it.isReadOnly }
      setter = { m, on -> m.isReadOnly = on }
    }
  }

  /** The edited binding, or null when the dialog is cancelled. */
  fun showAndGet(): DockerVolumeBinding? = myDialog.showAndGet()
}
