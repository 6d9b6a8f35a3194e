package com.intellij.docker.compose

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.CopyOnWriteArrayList

/** The compose files whose services the Services view shows even when they have no containers. */
@Service(Service.Level.APP)
class ComposeFilesSynchronizedWithServiceView {
  /**
   * Copy-on-write, so readers iterate a snapshot while another thread changes the list.
   */
  private val myFiles = CopyOnWriteArrayList<VirtualFile>()

  /**
   * Files made invalid since they were added are left out of the result but stay in the list.
   */
  fun getFiles(): List<VirtualFile> = myFiles.filter { it.isValid }

  companion object {
    /** Published when the list of files changes. */
    @JvmField
    val TOPIC: Topic<Runnable> = Topic(Runnable::class.java, Topic.BroadcastDirection.TO_DIRECT_CHILDREN)

    /**
     * This is an application-level service, so a single list is shared by all projects.
     */
    fun getInstance(): ComposeFilesSynchronizedWithServiceView = service()
  }
}
