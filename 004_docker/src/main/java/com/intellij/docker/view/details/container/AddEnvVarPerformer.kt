/*
 * Opens the environment-variable dialog on a new variable and passes it to the add flow only when
 * the dialog is accepted and the name is not blank.
 */
package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.settings.DockerEnvVarConfigurable
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

/** Adds an environment variable; the container gets the whole list through EnvVarsConfigModifier. */
internal class AddEnvVarPerformer(applyConfig: ((CreateContainerCmd) -> Unit) -> CompletableFuture<Unit>,
                                  listModel: DefaultListModel<DockerEnvVar>) :
  AbstractAddElementActionPerformer<DockerEnvVar>(applyConfig, listModel, EnvVarsConfigModifier()) {
  /**
   * takeIf turns a cancelled dialog or a blank name (for example only spaces) into null, and
   * performAndRun then returns before touching the list or the container.
   */
  override fun showDialogAndGetResult(): DockerEnvVar? = DockerEnvVarImpl().takeIf { DockerEnvVarConfigurable(it).edit() && it.name.isNotBlank() }
}
