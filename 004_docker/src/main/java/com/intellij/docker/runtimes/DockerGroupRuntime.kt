/*
 * Builds the group nodes that collect one Docker connection's compose applications, devcontainers,
 * plain containers, images, volumes and networks. Each group takes its members from
 * context.runtimesManager through doGetChildren, and the children getter calls it again on every
 * read, so no member list is stored. Default groups fix their status from a name and icon at
 * construction and can prune one kind of Docker object through the agent's client. Flat groups
 * expose only their children and throw on status, name and service view access. Several groups
 * also draw a header of icon, counts and action buttons through Scaffold.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerCloudConfiguration.Companion.supportsNativeDevcontainerMode
import com.github.dockerjava.api.model.PruneType
import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerStatus
import com.intellij.docker.action.DockerNetworksGroupHelper
import com.intellij.docker.action.DockerVolumesGroupHelper
import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.progress.DockerResponseItem
import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.i18n.DockerBundle.message
import com.intellij.docker.runtimes.presentation.DockerContainersGroupRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.DockerImagesGroupRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.DockerNetworksGroupRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.DockerVolumesGroupRuntimePresentationInterface
import com.intellij.docker.runtimes.presentation.api.DockerGroupRuntimePresentationInterface
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.scaffold.button
import com.intellij.docker.ui.utils.withNaturalSorting
import com.intellij.docker.view.DockerRuntimeServiceViewContributor
import com.intellij.docker.view.details.container.DockerContainersGroupDetailsProvider
import com.intellij.docker.view.details.container.DockerDevcontainersGroupDetailsProvider
import com.intellij.docker.view.details.image.DockerImagesGroupDetailsProvider
import com.intellij.docker.view.details.network.DockerNetworksGroupDetailsProvider
import com.intellij.docker.view.details.volume.DockerVolumesGroupDetailsProvider
import com.intellij.icons.AllIcons
import com.intellij.openapi.application.EDT
import com.intellij.openapi.help.HelpManager
import com.intellij.openapi.project.Project
import com.intellij.ui.SimpleTextAttributes.LINK_ATTRIBUTES
import com.intellij.ui.SimpleTextAttributes.REGULAR_ATTRIBUTES
import com.intellij.ui.SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES
import com.intellij.util.containers.nullize
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls
import java.util.UUID
import java.util.concurrent.CompletableFuture
import javax.swing.Icon

/**
 * The private constructor lets only the classes nested here extend this type, and each instance
 * registers itself with the project's BackendDockerRuntimeRegistry when created.
 */
sealed class DockerGroupRuntime<T : DockerRuntimeBase> private constructor(
  val context: DockerRuntimeContext,
  project: Project,
) : DockerRuntime(project), DockerGroupRuntimePresentationInterface {
  /**
   * A fresh random id is made per instance, so two group objects for the same context never share
   * an id.
   */
  override val uniqueId: UUID = UUID.randomUUID()

  init {
    // This runs in the base initializer, so registration happens before any subclass property such
    // as detailsProvider or presentableName is assigned.
    BackendDockerRuntimeRegistry.getInstance(project).registerRuntime(this)
  }

  /**
   * The manager is queried again and the result passed through withNaturalSorting on every access,
   * so callers reading it twice get two separate lists.
   */
  override val children: List<T>
    get() = doGetChildren().withNaturalSorting()

  /**
   * Subclasses return their members unsorted; ordering is applied only by the children getter.
   */
  protected abstract fun doGetChildren(): Collection<T>

  /**
   * Groups with their own tree node: the name and icon given here become the status shown for the
   * group.
   */
  abstract class Default<T : DockerRuntimeBase>(
    context: DockerRuntimeContext,
    private val displayName: String,
    icon: Icon,
    project: Project,
  ) : DockerGroupRuntime<T>(context, project) {

    init {
      // The text is passed as a lambda capturing displayName, so the status reads the constructor
      // argument whenever its text is asked for.
      runtimeStatusState.value = DockerStatus.create(icon) { displayName }
    }

    // Null means the group has no prune command; subclasses that support pruning override this
    // with a concrete type.
    open val pruneType: PruneType? = null

    override suspend fun prune() {
      // Without a prune type, prune returns at once and sends nothing to the client.
      val pruneType = pruneType ?: return
      // The prune command for the chosen type goes through the agent's Docker client and is run
      // with execOnIO, which this suspending method awaits.
      context.agent.dockerClient.pruneCmd(pruneType).execOnIO()
    }
  }

  /**
   * Groups that only supply members: status, name and service view contributor throw
   * UnsupportedOperationException, so callers must read nothing but children and details from
   * them.
   */
  abstract class Flat<T : DockerRuntimeBase>(
    context: DockerRuntimeContext,
    project: Project,
  ) : DockerGroupRuntime<T>(context, project) {

    override val status: DockerStatus
      get() = throw UnsupportedOperationException()

    /**
     * Unlike the other members, details do not throw; the group reports that it has none.
     */
    override val detailsProvider: DockerRuntimeDetailsProvider = DockerRuntimeDetailsProvider.NO_DETAILS

    override val presentableName: String
      get() = throw UnsupportedOperationException()

    override val serviceViewContributor: DockerRuntimeServiceViewContributor
      get() = throw UnsupportedOperationException()
  }

  class ComposeApplicationsGroup(
    context: DockerRuntimeContext,
    project: Project,
  ) : Flat<ComposeApplicationRuntime>(context, project) {
    /**
     * Compose applications are returned as the manager holds them, with no filtering.
     */
    override fun doGetChildren(): Collection<ComposeApplicationRuntime> {
      return context.runtimesManager.composeApplicationRuntimes
    }
  }

  /**
   * No pruneType override, so prune on this group does nothing.
   */
  class DevcontainersGroup(
    context: DockerRuntimeContext,
    project: Project,
  ) : Default<DockerApplicationRuntime>(context, displayName(), DockerIcons.DevContainers, project) {
    override val detailsProvider: DockerRuntimeDetailsProvider = DockerDevcontainersGroupDetailsProvider(this)

    override val presentableName: String = displayName()

    /**
     * Only containers that report themselves as devcontainers are kept; ContainersGroup drops
     * these same containers, so each one is shown in a single group.
     */
    override fun doGetChildren(): Collection<DockerApplicationRuntime> {
      return context.runtimesManager.containers
        .values
        .filter { it.isDevcontainer() }
    }

    /**
     * Two segments are built: the first, a promo line, is added to the scaffold but not returned;
     * only the second, with status and counts, is the method's result.
     */
    override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment {
      val runtime = this
      scaffold.segment {
        textFragment {
          icon = AllIcons.General.Beta
          // The promo text depends on whether the server configuration supports native
          // devcontainer mode.
          val optionalText = if (context.serverConfiguration.supportsNativeDevcontainerMode()) {
            message("devcontainer.promo.panel.used.text")
          }
          else {
            message("devcontainer.promo.panel.text")
          }
          append(optionalText, REGULAR_ATTRIBUTES)
          append("   ", REGULAR_ATTRIBUTES)
          append(
            message("devcontainer.promo.panel.learn.more"),
            LINK_ATTRIBUTES,
            Runnable {
              // Clicking the link opens this help topic through HelpManager.
              HelpManager.getInstance().invokeHelp("open_project_with_dev_container_natively")
            },
          )
        }
      }

      return scaffold.segment {
        textFragment {
          // The status here is the one set by Default's initializer from the devcontainer icon and
          // display name.
          icon = runtime.status.icon
          append(runtime.status.text.get(), REGULAR_BOLD_ATTRIBUTES)
        }

        textFragment {
          val containers = children

          // Counts come from the sorted children; with 5 devcontainers of which 2 run, the message
          // gets 2 and 5.
          val runningContainers = containers.filter { it.isRunning }
          append(
            message("Docker.running.state", runningContainers.size, containers.size),
            REGULAR_ATTRIBUTES,
          )
        }

        // Buttons are bound by action id, so the header works only if those actions are
        // registered.
        button(actionId = "Dev.Container.Create")
        button(AllIcons.Actions.Find, actionId = "Dev.Container.ShowRecent")
      }
    }

    companion object {
      @JvmStatic
      @Nls
      fun displayName(): String = message("DockerGroupRuntime.DevcontainersGroup.groupName")
    }
  }

  class ContainersGroup(
    context: DockerRuntimeContext,
    project: Project,
  ) : Default<DockerApplicationRuntime>(context, displayName(), icon(), project), DockerContainersGroupRuntimePresentationInterface {

    override val detailsProvider: DockerRuntimeDetailsProvider = DockerContainersGroupDetailsProvider(this)

    override val presentableName: String = displayName()

    override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment {
      return scaffold.segment {
        textFragment {
          icon = Companion.icon()
          append(displayName(), REGULAR_BOLD_ATTRIBUTES)
        }

        textFragment {
          val containers = children

          val runningContainers = containers.filter { it.isRunning }
          append(
            message("Docker.running.state", runningContainers.size, containers.size),
            REGULAR_ATTRIBUTES,
          )
        }

        button(actionId = "Docker.RemoteServers.Prune")
      }
    }

    /**
     * Containers that carry compose data or are devcontainers are left out, so this group holds
     * only standalone containers.
     */
    override fun doGetChildren(): Collection<DockerApplicationRuntime> {
      return context.runtimesManager.containers
        .values
        .filter { it.composeData == null && !it.isDevcontainer() }
    }

    /**
     * Prune on this group removes containers through the CONTAINERS prune type.
     */
    override val pruneType: PruneType = PruneType.CONTAINERS

    companion object {
      @JvmStatic
      @Nls
      fun displayName(): String = message("DockerGroupRuntime.ContainersGroup.groupName")

      @JvmStatic
      fun icon(): Icon = DockerIcons.ContainersList_3
    }
  }

  class ImagesGroup(
    context: DockerRuntimeContext,
    project: Project,
  ) : Default<DockerImageRuntime>(context, displayName(), icon(), project), DockerImagesGroupRuntimePresentationInterface {

    override val presentableName: String = displayName()

    override val detailsProvider: DockerRuntimeDetailsProvider = DockerImagesGroupDetailsProvider(this)

    /**
     * Images are returned unfiltered from the manager.
     */
    override fun doGetChildren(): Collection<DockerImageRuntime> {
      return context.runtimesManager.images
        .values
    }

    override val pruneType: PruneType = PruneType.IMAGES

    /**
     * The pull goes through the first ImagePullTab among the group's tabs; if no such tab is open,
     * the returned future is already failed with "Can't find pull image tab" instead of being
     * null.
     */
    internal fun pullImage(tag: DockerRepoTag): CompletableFuture<List<DockerResponseItem.AuxDetail>> {
      return tabManager.tabs
               .filterIsInstance<DockerImagesGroupDetailsProvider.ImagePullTab>()
               .firstOrNull()
               ?.pullImage(tag)
             ?: CompletableFuture.failedFuture(RuntimeException("Can't find pull image tab"))
    }

    companion object {

      @JvmStatic
      @Nls
      fun displayName(): String = message("DockerGroupRuntime.ImagesGroup.groupName")

      @JvmStatic
      fun icon(): Icon = DockerIcons.ImagesList_2
    }
  }

  class VolumesGroup(
    context: DockerRuntimeContext,
    project: Project,
  ) : Default<DockerVolumeRuntime>(context, displayName(), icon(), project), DockerVolumesGroupRuntimePresentationInterface {
    override val presentableName: String = displayName()

    override val detailsProvider: DockerRuntimeDetailsProvider = DockerVolumesGroupDetailsProvider(this)

    /**
     * Volumes are returned unfiltered, so counts in the header cover every volume the manager
     * knows.
     */
    override fun doGetChildren(): Collection<DockerVolumeRuntime> {
      return context.runtimesManager.volumes
        .values
    }

    override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment {
      return scaffold.segment {
        textFragment {
          icon = Companion.icon()
          append(displayName(), REGULAR_BOLD_ATTRIBUTES)
        }

        textFragment {
          // nullize turns an empty attached list into null; with 4 volumes of which only 1 has
          // attached containers, the message gets 1 and 4.
          val allVolumes = children

          // a volume counts as used when at least one container is attached to it
          val usedVolumes = allVolumes.filter { it.attachedContainers.nullize() != null }
          append(
            message("DockerVolumeDashboardTab.in.use.count", usedVolumes.size, allVolumes.size),
            REGULAR_ATTRIBUTES,
          )
        }

        button(actionId = "Docker.RemoteServers.InspectContainerOrImage")
        button(actionId = "Docker.RemoteServers.Prune")
      }
    }

    /**
     * The volume creation helper is switched onto the EDT, and the suspending call returns once it
     * finishes there.
     */
    override suspend fun createVolume(): Unit = withContext(Dispatchers.EDT) {
      DockerVolumesGroupHelper.createVolumeIn(this@VolumesGroup)
    }

    override val pruneType: PruneType = PruneType.VOLUMES

    companion object {
      @JvmStatic
      fun icon(): Icon = DockerIcons.Volume

      @JvmStatic
      @Nls
      fun displayName(): String = message("DockerGroupRuntime.VolumesGroup.groupName")
    }
  }

  class NetworksGroup(
    context: DockerRuntimeContext,
    project: Project,
  ) : Default<DockerNetworkRuntime>(context, displayName(), icon(), project), DockerNetworksGroupRuntimePresentationInterface {

    override val presentableName: String = displayName()

    override val detailsProvider: DockerRuntimeDetailsProvider = DockerNetworksGroupDetailsProvider(this)

    override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment {
      return scaffold.segment {
        textFragment {
          icon = Companion.icon()
          append(displayName(), REGULAR_BOLD_ATTRIBUTES)
        }

        button(actionId = "Docker.RemoteServers.CreateNetwork")
        button(actionId = "Docker.RemoteServers.Prune")
      }
    }

    /**
     * Networks labeled with a compose project are left out; only networks without that label
     * appear here.
     */
    override fun doGetChildren(): Collection<DockerNetworkRuntime> {
      return context.runtimesManager.networks
        .values
        .filter { it.network.labels?.get("com.docker.compose.project") == null }
    }

    /**
     * Network creation is likewise moved onto the EDT before the helper runs.
     */
    override suspend fun createNetwork(): Unit = withContext(Dispatchers.EDT) {
      DockerNetworksGroupHelper.createNetworkIn(this@NetworksGroup)
    }

    /**
     * Prune on this group sends the NETWORKS prune type to the client.
     */
    override val pruneType: PruneType = PruneType.NETWORKS

    companion object {
      @JvmStatic
      fun icon(): Icon = DockerIcons.Network

      @JvmStatic
      @Nls
      fun displayName(): String = message("DockerGroupRuntime.NetworksGroup.groupName")
    }
  }
}
