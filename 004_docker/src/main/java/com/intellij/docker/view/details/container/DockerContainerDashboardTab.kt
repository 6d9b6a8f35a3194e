/*
 * Shows a container's environment variables, port bindings and volume bindings as three editable
 * lists in a dashboard tab, and copies edits made there into the run configuration whose name the
 * container carries in a label. onRefreshTab refills the three list models from the container's
 * inspection data. The add, edit and remove actions built in createScaffold run a performer and,
 * in its callback, patch the run configuration through modifyRunConfig. applyConfig pushes a
 * change to the container and raises myContainerIsInUpdate until the update future finishes, and
 * while it is raised refreshes leave the lists as they are. Variables and volumes are patched one
 * entry at a time, but ports are copied back from the container as a whole list.
 */
package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.agent.impl.DockerAgentContainerInfo
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.settings.DockerPortBinding
import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.agent.settings.DockerVolumeBinding
import com.intellij.docker.agent.settings.DockerVolumeBindingImpl
import com.intellij.docker.agent.util.getDockerPortBindings
import com.intellij.docker.agent.util.getEnvVars
import com.intellij.docker.agent.util.getVolumeBindings
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.runtimes.DockerApplicationRuntime
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.ui.utils.asNlsSafe
import com.intellij.docker.ui.utils.dockerErrorNotification
import com.intellij.docker.utils.exceptionallyAsyncOnEdt
import com.intellij.docker.utils.getDockerRunConfigs
import com.intellij.docker.view.details.DockerAbstractDashboardTab
import com.intellij.docker.view.details.addStandardEditAction
import com.intellij.docker.view.details.addStandardRemoveAction
import com.intellij.docker.view.details.appendStandardAddAction
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.diagnostic.logger
import com.intellij.ui.SimpleTextAttributes
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

class DockerContainerDashboardTab(tabManager: DockerTabManager,
                                  runtime: DockerApplicationRuntime,
                                  preferredPosition: Int? = null)
  : DockerAbstractDashboardTab<DockerApplicationRuntime>(tabManager, runtime, preferredPosition) {

  /**
   * Models behind the three segments; each is cleared and refilled on refresh, and each is also
   * handed to that segment's add, edit and remove performers.
   */
  private val myEnvironmentsModel = DefaultListModel<DockerEnvVar>()
  private val myPortsModel = DefaultListModel<DockerPortBinding>()
  private val myVolumesModel = DefaultListModel<DockerVolumeBinding>()

  /**
   * Set by applyConfig and cleared from the update future's callbacks, which may run on a thread
   * other than the one that set it; that is why the field is volatile.
   */
  @Volatile
  private var myContainerIsInUpdate: Boolean = false

  override fun createScaffold(): Scaffold {
    return Scaffold {
      scrollableSegment {
        segment(myEnvironmentsModel) {
          textFragment {
            append(DockerBundle.message("DockerContainerDashboardTab.segment.env.var"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
            appendStandardAddAction {
              // The new variable goes at the end of a copy of the configuration's list; the cast
              // requires the performer to deliver a DockerEnvVarImpl.
              AddEnvVarPerformer(DockerContainerDashboardTabCreateScaffoldClosure1x1x1x1x1x1(this@DockerContainerDashboardTab), myEnvironmentsModel).performAndRun { newEnvVar ->
                modifyRunConfig { config ->
                  config.envVars = mutableListOf(*config.envVars.toTypedArray(), newEnvVar as DockerEnvVarImpl)
                }
              }
            }
          }
          // Copies as NAME=value, e.g. a variable PATH with value /bin copies as PATH=/bin.
          copyDataProvider = { env -> env.name + "=" + env.value }
          cellRenderer = { env ->
            append(env.name)
            append(" = " + env.value, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
            addStandardEditAction {
              // The old variable is filtered out by equality and the new one appended, so an
              // edited entry moves to the end of the configuration's list, and any duplicates
              // equal to env are dropped too.
              EditEnvVarPerformer(DockerContainerDashboardTabCreateScaffoldClosure1x1x1x3x1x1(this@DockerContainerDashboardTab), myEnvironmentsModel, env).performAndRun { newEnvVar ->
                modifyRunConfig { config ->
                  config.envVars = mutableListOf(*config.envVars.filter { it != env }.toTypedArray(), newEnvVar as DockerEnvVarImpl)
                }
              }
            }
            addStandardRemoveAction {
              // Removal also filters by equality, so every configuration entry equal to env is
              // removed, not just the first.
              RemoveElementActionPerformer(DockerContainerDashboardTabCreateScaffoldClosure1x1x1x3x2x1(this@DockerContainerDashboardTab), myEnvironmentsModel,
                                           env,
                                           EnvVarsConfigModifier()).performAndRun {
                modifyRunConfig { config ->
                  config.envVars = config.envVars.filter { it != env }.toMutableList()
                }
              }
            }
          }
        }
        segment(myPortsModel) {
          textFragment {
            append(DockerBundle.message("DockerContainerDashboardTab.segment.ports"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
            appendStandardAddAction {
              // The performer's result is not used here; the configuration instead receives the
              // container's whole current port list.
              AddPortPerformer(DockerContainerDashboardTabCreateScaffoldClosure1x1x2x1x1x1(this@DockerContainerDashboardTab), myPortsModel).performAndRun {
                overridePortsInRunConfig()
              }
            }
          }
          copyDataProvider = { port ->
            (port.hostIp ?: "0.0.0.0") + ":" + port.hostPort + ":" + port.containerPort + "/" + port.protocol
          }
          cellRenderer = { port ->
            val hostIp = port.hostIp ?: "0.0.0.0"
            append(hostIp + ":" + port.hostPort,
                   SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES,
                   Runnable {
                     val href = "http://" + (if (hostIp == "0.0.0.0") "localhost" else hostIp) + ":" + port.hostPort + "/"
                     BrowserUtil.browse(href)
                   })
            append(":" + port.containerPort + "/" + port.protocol)
            addStandardEditAction {
              // As with adding, the configuration's ports are overwritten from the container
              // rather than patched with the edited binding.
              EditPortPerformer(DockerContainerDashboardTabCreateScaffoldClosure1x1x2x3x2x1(this@DockerContainerDashboardTab), myPortsModel, port).performAndRun {
                overridePortsInRunConfig()
              }
            }
            addStandardRemoveAction {
              RemoveElementActionPerformer(DockerContainerDashboardTabCreateScaffoldClosure1x1x2x3x3x1(this@DockerContainerDashboardTab), myPortsModel, port, PortsConfigModifier()).performAndRun {
                overridePortsInRunConfig()
              }
            }
          }
        }
        segment(myVolumesModel) {
          textFragment {
            append(DockerBundle.message("DockerContainerDashboardTab.segment.volumes"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
            appendStandardAddAction {
              // Unlike the other performers, adding a volume also receives the server
              // configuration; the result must be a DockerVolumeBindingImpl and is appended to a
              // copy of the configuration's volume list.
              AddVolumePerformer(DockerContainerDashboardTabCreateScaffoldClosure1x1x3x1x1x1(this@DockerContainerDashboardTab), myVolumesModel, runtime.context.serverConfiguration).performAndRun { newVolume ->
                modifyRunConfig { config ->
                  config.volumeBindings = mutableListOf(*config.volumeBindings.toTypedArray(), newVolume as DockerVolumeBindingImpl)
                }
              }
            }
          }
          // Follows the host:container form, e.g. /data:/var/data, with :ro added only for
          // read-only bindings.
          copyDataProvider = { volume ->
            volume.hostPath + ":" + volume.containerPath + (if (volume.isReadOnly) ":ro" else "")
          }
          cellRenderer = { volume ->
            append(volume.hostPath + " : " + volume.containerPath)
            if (volume.isReadOnly) {
              append(" : ro".asNlsSafe())
              appendSpace()
              append(DockerBundle.message("DockerContainerDashboardTab.port.read.only"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
            }
            else {
              appendSpace()
              append(DockerBundle.message("DockerContainerDashboardTab.port.read.and.write"), SimpleTextAttributes.GRAYED_ATTRIBUTES)
            }
            addStandardEditAction {
              // The edited binding replaces every entry equal to the old one and is placed last in
              // the configuration's list.
              EditVolumePerformer(DockerContainerDashboardTabCreateScaffoldClosure1x1x3x3x1x1(this@DockerContainerDashboardTab), myVolumesModel, volume,
                                  runtime.context.serverConfiguration).performAndRun { newVolume ->
                modifyRunConfig { config ->
                  config.volumeBindings = mutableListOf(*config.volumeBindings.filter { it != volume }.toTypedArray(), newVolume as DockerVolumeBindingImpl)
                }
              }
            }
            addStandardRemoveAction {
              // Every configuration entry equal to the removed binding is filtered out.
              RemoveElementActionPerformer(DockerContainerDashboardTabCreateScaffoldClosure1x1x3x3x2x1(this@DockerContainerDashboardTab), myVolumesModel,
                                           volume,
                                           VolumesConfigModifier()).performAndRun {
                modifyRunConfig { config ->
                  config.volumeBindings = config.volumeBindings.filter { it != volume }.toMutableList()
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * While myContainerIsInUpdate is set the models keep their current contents; otherwise all three
   * are emptied and rebuilt from scratch.
   */
  override fun onRefreshTab(selected: Boolean) {
    if (!myContainerIsInUpdate) {
      myEnvironmentsModel.clear()
      myPortsModel.clear()
      myVolumesModel.clear()
      // When the container has no info or no inspection yet, each list falls back to empty, so the
      // tab then shows three empty segments.
      val containerInspection: CreateContainerCmd? = this.runtime.agentContainer.info?.inspection
      myEnvironmentsModel.addAll(containerInspection?.getEnvVars()?.toList() ?: emptyList())
      myPortsModel.addAll(containerInspection?.getDockerPortBindings()?.toList() ?: emptyList())
      myVolumesModel.addAll(containerInspection?.getVolumeBindings()?.toList() ?: emptyList())
    }
  }

  // Applies the change to the run configuration named in the container's label, if there is one.
  private inline fun modifyRunConfig(func: (DockerDeploymentConfiguration) -> Unit) {
    val runConfigName = this.runtime.agentContainer.containerLabels["com.intellij.docker.source.run.configuration"] ?: return
    // The label reads "<project name>|<configuration name>"; only the first match is changed; if no
    // configuration has that name, nothing is changed.
    val run = project.getDockerRunConfigs().firstOrNull { "${project.name}|${it.config.name}" == runConfigName }?: return
    // The configuration object is changed in place; nothing in this method saves it or restarts
    // anything.
    func(run.deploymentConfiguration)
  }

  /**
   * The flag is raised before runtime.updateContainer starts and cleared on both success and
   * failure, so refreshes are blocked only for the duration of the update.
   */
  fun applyConfig(modifyConfig: (CreateContainerCmd) -> Unit): CompletableFuture<Unit> {
    myContainerIsInUpdate = true
    val future = runtime.updateContainer(modifyConfig)
    return future
      .thenApply {
        // Clearing here, inside thenApply, means the flag drops only once the container update has
        // completed successfully.
        myContainerIsInUpdate = false
      }
      .exceptionallyAsyncOnEdt {
        myContainerIsInUpdate = false
        // The failure is both logged as a warning and shown to the user as a notification.
        logger<DockerContainerDashboardTab>().warn(it)
        // Future failures usually arrive wrapped, so the cause is reported when there is one and
        // the exception itself otherwise.
        dockerErrorNotification(it.cause ?: it, runtime.project)
      }
  }

  // Replaces the run configuration's port bindings with the ones the container currently has.
  private fun overridePortsInRunConfig() {
    // Reads the container's current bindings, so what the configuration receives reflects whatever
    // the performer already changed on the container.
    val containerInspection: CreateContainerCmd? = this.runtime.agentContainer.info?.inspection
    modifyRunConfig { configuration ->
      containerInspection?.getDockerPortBindings()?.let {
        // Each binding must be a DockerPortBindingImpl for the cast to succeed; the result is a
        // new mutable list replacing the old one.
        configuration.portBindings = it.map { portBinding -> portBinding as DockerPortBindingImpl }.toMutableList()
      } ?: run {
        // With no inspection data the configuration's ports are cleared instead of being left as
        // they were.
        configuration.portBindings = mutableListOf()
      }
    }
  }
}
