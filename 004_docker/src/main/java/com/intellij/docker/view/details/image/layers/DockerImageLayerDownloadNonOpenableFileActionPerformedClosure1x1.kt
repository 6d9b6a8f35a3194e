/*
 * Streams the saved image from the Docker client and extracts the node's bytes on the IO
 * dispatcher, then closes the stream. It writes the bytes to a scratch file in a folder named
 * after the short image id and reveals that file in the project view.
 */
package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.util.execOnIO
import com.intellij.docker.utils.getOrCreateScratchFile
import com.intellij.docker.utils.selectInProjectView
import com.intellij.docker.view.details.shortenDockerId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.edtWriteAction
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Saves the image, extracts the selected file into a scratch file and selects it in the project view
internal class DockerImageLayerDownloadNonOpenableFileActionPerformedClosure1x1(
  private val owner: DockerImageLayerDownloadNonOpenableFile,
  private val node: DockerImageLayerFileNodeWrapper,
  private val project: Project
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val saveImageCmd = owner.image.context.agent.dockerClient.saveImageCmd(owner.image.id)

    val inputStream = saveImageCmd.execOnIO()

    val content = withContext(Dispatchers.IO, DockerImageLayerDownloadNonOpenableFileActionPerformedContentClosure1x1x1(inputStream, node))
    // The stream is closed only after extraction finishes, because the content closure reads from
    // it.
    withContext(Dispatchers.IO) {
      inputStream.close()
    }
    // A null result ends the run without creating any scratch file.
    if (content == null) return

    // Creating the scratch file changes the virtual file system, so it runs inside a write action
    // on the EDT.
    val file = edtWriteAction {
      getOrCreateScratchFile("docker_image_${owner.image.id.shortenDockerId()}/${node.info.path}", content, true)
    }

    withContext(Dispatchers.EDT) { file.selectInProjectView(project, true) }
  }
}
