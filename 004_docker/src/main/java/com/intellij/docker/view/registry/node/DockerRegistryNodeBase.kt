/*
 * Defines the common base for registry tree nodes, ordered by label, plus two placeholder nodes.
 * Failed shows an error icon and a panel with the failure message; Loading shows grayed italic
 * text with an animated icon. The companion helper runs a loading block in a given coroutine
 * context. It turns any ordinary exception into a one-element list holding a Failed node, so
 * callers always get a list, while cancellation still propagates.
 */
package com.intellij.docker.view.registry.node

import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.registry.DockerRegistryConfiguration
import com.intellij.execution.services.ServiceViewDescriptor
import com.intellij.icons.AllIcons
import com.intellij.ide.projectView.PresentationData
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBPanelWithEmptyText
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

@ApiStatus.Experimental
abstract class DockerRegistryNodeBase : Comparable<DockerRegistryNodeBase> {
  abstract val label: String
  abstract val configuration: DockerRegistryConfiguration

  abstract fun getNodeViewDescriptor(project: Project): ServiceViewDescriptor

  /**
   * Plain String comparison, so ordering is case-sensitive: "Zeta" sorts before "alpha" because
   * uppercase code points are smaller.
   */
  override fun compareTo(other: DockerRegistryNodeBase): Int {
    return label.compareTo(other.label)
  }

  /**
   * Keeps the throwable so that the detail view can show its message.
   */
  class Failed(private val ex: Throwable,
               override val configuration: DockerRegistryConfiguration) : DockerRegistryNodeBase() {

    override val label: String = DockerBundle.message("DockerRegistryServiceViewContributor.error.node.label")

    override fun getNodeViewDescriptor(project: Project): ServiceViewDescriptor {
      val presentation = PresentationData(label, null, AllIcons.Ide.FatalError, null)
      // If the exception has no message, the throwable itself is passed, so its string form is
      // shown instead.
      val panel = JBPanelWithEmptyText().withEmptyText(
        DockerBundle.message("DockerRegistryServiceViewContributor.registryNode.statusText", ex.message ?: ex))
      return DockerRegistryNodeBaseFailedGetNodeViewDescriptorClosure(panel, presentation)
    }
  }

  class Loading(
    override val configuration: DockerRegistryConfiguration
  ) : DockerRegistryNodeBase() {

    override val label: String = DockerBundle.message("Loading.label")

    override fun getNodeViewDescriptor(project: Project): ServiceViewDescriptor {
      // Built once per call and captured by the lambda, so this descriptor always returns the same
      // presentation.
      val presentation: PresentationData = PresentationData().apply {
        addText(label, SimpleTextAttributes.GRAYED_ITALIC_ATTRIBUTES)
        setIcon(AnimatedIcon.Default.INSTANCE)
      }
      return ServiceViewDescriptor { presentation }
    }
  }

  companion object {
    private val logger: Logger = logger<DockerRegistryNodeBase>()

    // Runs the loading in the given context; any failure except cancellation becomes a single Failed node.
    @JvmStatic
    protected suspend fun <T : DockerRegistryNodeBase> tryGetNodesWithProgress(registry: DockerRegistryConfiguration,
                                                                               context: CoroutineContext,
                                                                               project: Project,
                                                                               title: @Nls String,
                                                                               block: suspend () -> List<T>): List<DockerRegistryNodeBase> {
      return try {
        withContext(context, DockerRegistryNodeBaseCompanionTryGetNodesWithProgressClosure2(project, title, block))
      } catch (cancellationException: CancellationException) {
        throw cancellationException
      } catch (e: Exception) {
        logger.warn(e)
        listOf(Failed(e, registry))
      }
    }
  }
}
