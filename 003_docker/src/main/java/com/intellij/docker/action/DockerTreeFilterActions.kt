/*
 * Toggle actions for the Docker Services tree filter, each bound to one flag of
 * DockerTreeFilterState. isSelected blocks until the RPC's filter state flow gives its first
 * value, then reads the flag through the given getter. setSelected launches the matching setter in
 * the main Docker coroutine scope and does not wait for it. The three subclasses differ only in
 * the getter and setter pair they pass.
 */
package com.intellij.docker.action

import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.splitApi.DockerTreeFilterRpc
import com.intellij.docker.splitApi.DockerTreeFilterState
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.ToggleAction
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** A Services tree filter switch (front end): reads and saves the filter through [DockerTreeFilterRpc]. */
abstract class DockerTreeFilterToggleAction(
  private val isHidden: (DockerTreeFilterState) -> Boolean,
  private val setHidden: suspend DockerTreeFilterRpc.(Boolean) -> Unit,
) : ToggleAction(), DumbAware {
  override fun isSelected(e: AnActionEvent): Boolean =
    runBlockingCancellable { isHidden(DockerTreeFilterRpc.getInstance().getTreeFilterState().first()) }

  override fun setSelected(e: AnActionEvent, state: Boolean) {
    DockerMainCoroutineScopeHolder.getInstance().launch { DockerTreeFilterRpc.getInstance().setHidden(state) }
  }

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}

class DockerHideStoppedContainersAction :
  DockerTreeFilterToggleAction(DockerTreeFilterState::stoppedContainersHidden, DockerTreeFilterRpc::setStoppedContainersHidden)

class DockerHideUntaggedImagesAction :
  DockerTreeFilterToggleAction(DockerTreeFilterState::untaggedImagesHidden, DockerTreeFilterRpc::setUntaggedImagesHidden)

class DockerHideDevcontainersAction :
  DockerTreeFilterToggleAction(DockerTreeFilterState::devcontainersNodeHidden, DockerTreeFilterRpc::setDevcontainersNodeHidden)
