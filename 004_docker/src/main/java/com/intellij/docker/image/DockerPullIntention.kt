/*
 * Offers a high-priority editor intention that pulls a Docker image named at the caret.
 * isAvailable asks each registered DockerPullIntentionHelper extension in turn and caches the
 * first one that accepts the element. invoke then uses that cached helper to get the repo tag, so
 * it depends on an earlier successful isAvailable call. It picks a Docker server visible in the
 * project, asking the user when there are several, and hands the pull to a coroutine on the shared
 * Docker scope. With no servers at all, it shows an error balloon that links to the Docker
 * settings.
 */
package com.intellij.docker.image

import com.intellij.codeInsight.hint.HintUtil
import com.intellij.codeInsight.intention.HighPriorityAction
import com.intellij.codeInsight.intention.PsiElementBaseIntentionAction
import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo
import com.intellij.docker.DockerIcons
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.utils.show
import com.intellij.docker.ui.utils.showSelectDockerServerDialog
import com.intellij.docker.utils.getDockerServersVisibleInProject
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.Balloon
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.Iconable
import com.intellij.openapi.vcs.changes.issueLinks.LinkMouseListenerBase
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.HintHint
import com.intellij.ui.SimpleColoredComponent
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.ui.JBUI
import javax.swing.Icon
import javax.swing.JComponent
import kotlinx.coroutines.launch

internal class DockerPullIntention : PsiElementBaseIntentionAction(), HighPriorityAction, Iconable {

  @Volatile
  private var myCachedHelper: DockerPullIntentionHelper? = null

  override fun getFamilyName(): String = DockerBundle.message("DockerPullIntention.text")

  override fun isAvailable(project: Project, editor: Editor, element: PsiElement): Boolean {
    // firstOrNull stops at the first helper that accepts, so registration order decides the winner
    // when several match. If none match, the cache is set to null and the intention is hidden.
    myCachedHelper = DockerPullIntentionHelper.EP.extensionList.firstOrNull {
      it.isAvailable(project, editor, element)
    }
    return myCachedHelper != null
  }

  override fun getText(): String = DockerBundle.message("DockerPullIntention.text")

  override fun getIcon(flags: Int): Icon = DockerIcons.PullImage

  override fun generatePreview(project: Project, editor: Editor, psiFile: PsiFile): IntentionPreviewInfo = IntentionPreviewInfo.EMPTY

  /**
   * invoke opens a modal dialog and launches asynchronous work, and none of it edits the document,
   * so no write action is taken.
   */
  override fun startInWriteAction(): Boolean = false

  override fun invoke(project: Project, editor: Editor, element: PsiElement) {
    // Returns silently if no helper was cached or the helper yields no tag.
    val config = myCachedHelper?.getDockerRepoTag(project, editor, element) ?: return
    val servers = getDockerServersVisibleInProject(project)
    if (servers.isEmpty()) {
      // The label starts empty because its link callback must hide the balloon, so the balloon has
      // to exist before the text is set.
      val errorComponent = HintUtil.createLabel("", null, HintUtil.getErrorColor(), HintHint())
      val balloon = createErrorBalloon(errorComponent)
      errorComponent.setText(SimpleColoredComponent {
        it.append(DockerBundle.message("DockerPullIntention.missing.docker.configuration.error"))
        it.append(" ")
        it.append(
          DockerBundle.message("action.Docker.AddDockerConnection.description"),
          SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES,
          Runnable {
            // Closes the balloon first so it does not stay over the editor while the settings
            // dialog is open.
            balloon.hide()
            ShowSettingsUtil.getInstance().showSettingsDialog(project, DockerBundle.message("configurable.DockerToolsConfigurable.display.name"))
          }
        )
      })
      balloon.show(editor)
      return
    }

    // A single server is used directly. With two or more, the user picks one, and cancelling the
    // dialog gives null, which aborts the pull.
    val server = servers.singleOrNull() ?: showSelectDockerServerDialog(
      project,
      servers,
      DockerBundle.message("DockerRegistryServiceViewContributor.dialog.title"),
      DockerBundle.message("DockerRegistryServiceViewContributor.dialog.label"),
      DockerBundle.message("DockerRegistryServiceViewContributor.dialog.ok")
    ) ?: return

    // The pull continues outside invoke. The closure gets this intention and the editor so it can
    // report problems back at the caret.
    DockerMainCoroutineScopeHolder.getInstance().launch(
      block = DockerPullIntentionInvokeClosure2(element, project, server, config, this, editor)
    )
  }

  /**
   * Pads the label and fills the balloon with the error color. DockerPullIntentionInvokeClosure2x1
   * also calls this to show pull failures.
   */
  internal fun createErrorBalloon(label: JComponent): Balloon {
    label.border = JBUI.Borders.empty(2, 7)
    return JBPopupFactory.getInstance().createBalloonBuilder(label).setFillColor(HintUtil.getErrorColor()).createBalloon()
  }

  // Builds the component and makes its tagged fragments (links) clickable.
  private fun SimpleColoredComponent(block: (SimpleColoredComponent) -> Unit) = with(SimpleColoredComponent()) {
    block(this)
    LinkMouseListenerBase.installSingleTagOn(this)
    this
  }
}
