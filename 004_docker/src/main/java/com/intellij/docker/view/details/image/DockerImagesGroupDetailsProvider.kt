/*
 * Gives the details view of an images group runtime a single tab that cannot be closed and hosts
 * an image pull panel. The panel is created lazily, on the first call to either createComponent or
 * pullImage. On creation it is registered with Disposer as a child of the tab, so it is disposed
 * together with the tab.
 */
package com.intellij.docker.view.details.image

import com.intellij.docker.agent.DockerRepoTag
import com.intellij.docker.agent.progress.DockerResponseItem
import com.intellij.docker.i18n.DockerBundle.messagePointer
import com.intellij.docker.runtimes.DockerGroupRuntime
import com.intellij.docker.runtimes.DockerRuntimeDetailsProvider
import com.intellij.docker.view.details.DockerDetailsTab
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CompletableFuture
import java.util.function.Supplier
import javax.swing.JComponent

class DockerImagesGroupDetailsProvider(private val runtime : DockerGroupRuntime.ImagesGroup) : DockerRuntimeDetailsProvider {

  override val tabsHelpId: String = "docker.images.console"

  override fun provideTabsForTabManager(tabManager : DockerTabManager) : List<DockerDetailsTab<*>> =
    listOf(ImagePullTab(tabManager, runtime))

  class ImagePullTab(tabManager: DockerTabManager, runtime: DockerGroupRuntime.ImagesGroup) :
    DockerDetailsTab<DockerGroupRuntime.ImagesGroup>(tabManager, runtime) {
    private val myPanel: ImagePullPanel by lazy { ImagePullPanel(project, runtime).apply { Disposer.register(this@ImagePullTab, this) } }
    override val title: Supplier<String> = messagePointer("DockerImageGroupDetails.ImagePullTab.title")
    override val isClosable: Boolean = false

    override fun createComponent(): JComponent = myPanel.mainPanel

    // Forces the panel into existence if the tab was never shown, then hands back the panel's
    // future unchanged.
    fun pullImage(tag: DockerRepoTag): CompletableFuture<List<DockerResponseItem.AuxDetail>> = myPanel.pullImage(tag)
    // Left empty because the panel, once created, is disposed through its Disposer registration
    // under this tab.
    override fun dispose() {}
  }
}
