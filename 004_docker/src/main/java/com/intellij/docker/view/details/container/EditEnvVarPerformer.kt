/*
 * Supplies the edit flow's hooks for environment variables: a copy made by the copy constructor
 * and a dialog over that copy, so cancelling leaves the listed variable as it was.
 */
package com.intellij.docker.view.details.container

import com.github.dockerjava.api.command.CreateContainerCmd
import com.intellij.docker.agent.settings.DockerEnvVar
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.settings.DockerEnvVarConfigurable
import java.util.concurrent.CompletableFuture
import javax.swing.DefaultListModel

/** Edits an environment variable of an existing container; the change is applied through EnvVarsConfigModifier. */
internal class EditEnvVarPerformer(applyConfig: ((CreateContainerCmd) -> Unit) -> CompletableFuture<Unit>,
                                   listModel: DefaultListModel<DockerEnvVar>,
                                   element: DockerEnvVar) :
  AbstractEditElementActionPerformer<DockerEnvVar>(applyConfig, listModel, element, EnvVarsConfigModifier()) {
  /**
   * The cast holds for the element passed by the edit flow, since cloneElement always makes a
   * DockerEnvVarImpl.
   */
  override fun showDialogAndGet(element: DockerEnvVar): Boolean = DockerEnvVarConfigurable(element as DockerEnvVarImpl).edit()

  /**
   * The copy is what the dialog edits; the original stays in the list until the dialog is
   * accepted.
   */
  override fun cloneElement(element: DockerEnvVar): DockerEnvVar = DockerEnvVarImpl(element)
}
