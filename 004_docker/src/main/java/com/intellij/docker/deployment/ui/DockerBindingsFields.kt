/*
 * Text fields for port bindings, bind mounts, environment variables and build args. Each field
 * stores its items only as the typed text. Reading a list parses that text anew, and setting a
 * list rewrites the text. A returned list is therefore a fresh copy, and editing it does not
 * change the field. Bindings go through a per-item format and parse; variables are `name=value`
 * pieces split on `;`.
 */
package com.intellij.docker.deployment.ui

import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.openapi.project.Project
import com.intellij.ui.components.fields.ExpandableTextField

/** Items typed into one line as `docker run` writes them, separated by spaces or commas. */
abstract class DockerItemsField<T> : ExpandableTextField() {
  /**
   * [show] writes items with this, and [items] reads them back with [parse]. Output containing a
   * space, comma or newline would come back as several items.
   */
  protected abstract fun format(item: T): String
  protected abstract fun parse(text: String): T

  /**
   * For example, "8080:80, 9090:90" gives two items. An exception from [parse] on a malformed
   * piece reaches the caller.
   */
  protected fun items(): MutableList<T> = text.split(',', ' ', '\n').map { it.trim() }.filter { it.isNotEmpty() }.mapTo(ArrayList()) { parse(it) }

  /** Shows [items]; with [append] after those already typed. */
  protected fun show(items: List<T>, append: Boolean) {
    val shown = items.map { format(it) }
    // With [append], the existing text is kept, trimmed, ahead of the new items. Text "80" plus
    // item 90 becomes "80 90". Blank text is simply replaced.
    text = (if (append && text.isNotBlank()) listOf(text.trim()) + shown else shown).joinToString(" ")
  }
}

/** Port bindings as `-p` takes them: `[[hostIp:]hostPort:]containerPort[/protocol]`. */
class DockerPortBindingsField : DockerItemsField<DockerPortBindingImpl>() {
  val bindings: MutableList<DockerPortBindingImpl> get() = items()
  fun setBindings(bindings: List<DockerPortBindingImpl>, append: Boolean) = show(bindings, append)

  override fun format(item: DockerPortBindingImpl): String =
    listOfNotNull(item.hostIp?.takeIf { it.isNotBlank() }, item.hostPort?.toString(), item.containerPort.toString()).joinToString(":") +
    if (item.protocol == "tcp") "" else "/${item.protocol}"

  override fun parse(text: String): DockerPortBindingImpl {
    // Parts count from the end: last is the container port, then the host port, then the host IP.
    // "8080:80" gives host port 8080, container port 80 and no IP.
    val parts = text.substringBefore('/').split(':')
    // Without a '/', the protocol is "tcp".
    return DockerPortBindingImpl(containerPort = parts.last().toInt(), protocol = text.substringAfter('/', "tcp"),
                                 hostIp = parts.getOrNull(parts.size - 3), hostPort = parts.getOrNull(parts.size - 2)?.toInt())
  }
}

/** Bind mounts as `-v` takes them: `hostPath:containerPath[:ro]`. */
class DockerVolumeBindingsField(project: Project) : DockerItemsField<DockerVolumeBindingImpl>() {
  val bindings: MutableList<DockerVolumeBindingImpl> get() = items()
  fun setBindings(bindings: List<DockerVolumeBindingImpl>, append: Boolean) = show(bindings, append)

  /** Shows a binding of [hostPath] as the example of what to type. */
  fun withSampleHostPath(hostPath: String?): DockerVolumeBindingsField = apply { toolTipText = "$hostPath:/container/path[:ro]" }

  /**
   * A null or blank host path leaves only the container path.
   */
  override fun format(item: DockerVolumeBindingImpl): String =
    listOfNotNull(item.hostPath?.takeIf { it.isNotBlank() }, item.containerPath).joinToString(":") + if (item.isReadOnly) ":ro" else ""

  override fun parse(text: String): DockerVolumeBindingImpl {
    val readOnly = text.endsWith(":ro")
    // ":rw" is stripped but keeps readOnly false. With limit 2, only the first colon splits:
    // "/src:/app:ro" gives host "/src", container "/app", read-only.
    val parts = text.removeSuffix(":ro").removeSuffix(":rw").split(':', limit = 2)
    // One part is a container path with no host path.
    return if (parts.size == 1) DockerVolumeBindingImpl(parts[0], null, readOnly) else DockerVolumeBindingImpl(parts[1], parts[0], readOnly)
  }
}

/** Variables typed as `NAME=value` items separated by `;`. */
abstract class DockerVariablesField : ExpandableTextField() {
  /**
   * Each non-blank piece is trimmed and parsed by DockerEnvVarImpl.from. When a name repeats,
   * [pairs] keeps the last value.
   */
  protected var variables: MutableList<DockerEnvVarImpl>
    get() = text.split(';', '\n').filter { it.isNotBlank() }.mapTo(ArrayList()) { DockerEnvVarImpl.from(it.trim()) }
    set(value) { text = value.joinToString(";") { "${it.name}=${it.value}" } }

  /** The variables by name, as `-e` or `--build-arg` pass them. */
  val pairs: Map<String, String> get() = variables.associate { it.name to it.value }
}

class DockerEnvVarsField : DockerVariablesField() {
  val envVars: MutableList<DockerEnvVarImpl> get() = variables
  fun setEnvVars(envVars: List<DockerEnvVarImpl>) { variables = envVars.toMutableList() }
}

class DockerBuildArgsField : DockerVariablesField() {
  /**
   * The setter only reads the given list to rewrite the text, so later changes to that list do not
   * reach the field.
   */
  var envVars: MutableList<DockerEnvVarImpl>
    get() = variables
    set(value) { variables = value }
}
