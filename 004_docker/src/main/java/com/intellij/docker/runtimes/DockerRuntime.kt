/*
 * Base for a Docker runtime shown in the services view. It exposes its status as a state flow and
 * builds the node presentation from it. Tab managers live in a project-level identity map guarded
 * by one shared lock; they are keyed by a still-alive deferred runtime linked to this one, or else
 * by this runtime. createContentBinding wraps the contributor's component in a data-providing
 * panel and records the runtime in a project set until the binding or the runtime is disposed.
 * User data, including the deferred runtime link, goes to a private holder.
 */
package com.intellij.docker.runtimes

import com.intellij.docker.DockerStatus
import com.intellij.docker.UnknownDockerStatus
import com.intellij.docker.runtimes.presentation.api.DockerRuntimePresentationInterface
import com.intellij.docker.ui.scaffold.Scaffold
import com.intellij.docker.view.DockerRuntimeServiceViewContributor
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.execution.services.ServiceViewItemState
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.rpc.ComponentDirectTransferId
import com.intellij.ide.rpc.setupTransfer
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.observable.util.whenDisposed
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.CheckedDisposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.util.UserDataHolderEx
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.UIUtil
import java.util.IdentityHashMap
import java.util.LinkedHashSet
import javax.swing.JPanel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.jetbrains.annotations.Nls

abstract class DockerRuntime(open val project: Project) : DockerRuntimePresentationInterface, CheckedDisposable, Presentable, UserDataHolderEx {
  private val userDataHolder = UserDataHolderBase()
  private var contentDisposable: Disposable? = null
  /**
   * Stays UnknownDockerStatus until a subclass assigns it; status, the node icon and the tooltip
   * read its current value.
   */
  protected val runtimeStatusState: MutableStateFlow<DockerStatus> = MutableStateFlow(UnknownDockerStatus)

  open val serviceViewContributor: DockerRuntimeServiceViewContributor by lazy { DockerRuntimeServiceViewContributor(this) }
  /**
   * Set only by dispose; afterwards tabManager throws and isDisposed returns true.
   */
  private var myIsDisposed = MutableStateFlow<Boolean>(false)
  abstract val detailsProvider: DockerRuntimeDetailsProvider
  internal val dockerStatusFlow: Flow<DockerStatus> get() = runtimeStatusState.asStateFlow()
  internal val disposedStatusFlow: Flow<Boolean> get() = myIsDisposed.asStateFlow()


  override val status: DockerStatus get() = runtimeStatusState.value
  override val tabManager: DockerTabManager
    get() {
      check(!myIsDisposed.value) {
        "$this is already disposed"
      }

      // The lock is the companion key object, so tabManager and dispose of every runtime in the
      // process serialize access to the project's map.
      return synchronized(TAB_MANAGER_KEY) {
        // If no deferred runtime is linked, or the linked one is disposed, the map key is this
        // runtime.
        val current = getDeferredRuntime()?.takeUnless { it.isDisposed() } ?: this

        // Creates the map on first use; putUserData runs on every call, storing the same map again
        // when it already exists.
        val tabManagers = (project.getUserData(TAB_MANAGER_KEY) ?: IdentityHashMap()).also {
          project.putUserData(TAB_MANAGER_KEY, it)
        }

        // A deferred runtime with other details hands its existing manager on to this runtime
        val inheritedManager = if (current is DockerDeferredRuntime<*> && current.detailsProvider != detailsProvider) {
          tabManagers[current]
        }
        else null

        // An inherited manager is stored under this runtime, gets this runtime's help id and tabs,
        // and is not registered with Disposer here. Otherwise a fresh manager is stored under
        // current.
        inheritedManager?.let {
          tabManagers.computeIfAbsent(this) {
            val detailsProvider = it.detailsProvider
            val manager = inheritedManager.withHelpTopicId(detailsProvider.tabsHelpId)
            detailsProvider.addTabsTo(manager)
            return@computeIfAbsent manager
          }
        } ?: tabManagers.computeIfAbsent(current) {
          val detailsProvider = it.detailsProvider
          val manager = DockerTabManager(project).withHelpTopicId(detailsProvider.tabsHelpId)
          detailsProvider.addTabsTo(manager)
          // The fresh manager is disposed together with the runtime it is keyed by.
          Disposer.register(current, manager)
          return@computeIfAbsent manager
        }
      }
    }

  abstract val presentableName: @Nls String
  override fun getHeaderComponent(scaffold: Scaffold): Scaffold.SimpleSegment = Scaffold.SimpleSegment.EMPTY

  override fun getNodePresentation(state: ServiceViewItemState): PresentationData {
    return PresentationData().also { node ->
      node.icon = status.icon
      node.presentableText = presentableName
      node.tooltip = status.text.get()
      status.description?.let {
        node.locationString = it.get()
      }
    }
  }

  override fun dispose() {
    // The flag is set before taking the lock, so tabManager calls fail from here on, even while
    // the cleanup below is still running.
    myIsDisposed.value = true

    synchronized(TAB_MANAGER_KEY) {
      val current = getDeferredRuntime()?.takeUnless { it.isDisposed() } ?: this

      val tabManagers = project.getUserData(TAB_MANAGER_KEY)
      // Only the entry of the same key that tabManager would use is removed first; other keys
      // sharing that manager instance are removed next.
      val manager = tabManagers?.remove(current)

      manager?.let {
        // delegated and inherited managers in the container
        tabManagers?.entries?.removeIf { (_, m) -> m === it }
      }
    }
  }

  override fun isDisposed(): Boolean = myIsDisposed.value

  @RequiresEdt
  fun createContentBinding(): ComponentDirectTransferId? {
    // Any earlier binding is dropped first, so contentDisposable holds at most one live binding.
    disposeContentBinding()

    // With no component, nothing is registered and null is returned.
    return serviceViewContributor.component?.let { component ->
      val contextProvider = ContextProvider().also {
        it.add(component)
      }

      // Registration lets updateContent reach this runtime until the disposable below removes it.
      getRuntimesWithContent(project).add(this)

      val disposable = Disposable {
        contextProvider.remove(component)
        getRuntimesWithContent(project).remove(this@DockerRuntime)
      }

      // Disposing the runtime also tears down the binding, run through invokeLaterIfNeeded so the
      // Swing panel is changed on the EDT.
      this@DockerRuntime.whenDisposed {
        UIUtil.invokeLaterIfNeeded {
          Disposer.dispose(disposable)
        }
      }

      contentDisposable = disposable
      component.setupTransfer(disposable)
    }
  }

  @RequiresEdt
  fun disposeContentBinding() {
    // Clearing the field makes repeated calls do nothing.
    contentDisposable?.let {
      Disposer.dispose(it)
      contentDisposable = null
    }
  }

  /**
   * All four user-data methods delegate to userDataHolder, which is where setDeferredRuntime
   * stores its link.
   */
  override fun <T : Any> putUserDataIfAbsent(key: Key<T>, value: T): T {
    return userDataHolder.putUserDataIfAbsent(key, value)
  }

  override fun <T> replace(key: Key<T>, oldValue: T?, newValue: T?): Boolean {
    return userDataHolder.replace(key, oldValue, newValue)
  }

  override fun <T> getUserData(key: Key<T>): T? {
    return userDataHolder.getUserData(key)
  }

  override fun <T> putUserData(key: Key<T>, value: T?) {
    userDataHolder.putUserData(key, value)
  }


  /**
   * Holds the contributor component and answers data requests with the project and this runtime as
   * the only selected item.
   */
  private inner class ContextProvider : JPanel(), UiDataProvider {
    override fun uiDataSnapshot(sink: DataSink) {
      sink[CommonDataKeys.PROJECT] = project
      sink[PlatformCoreDataKeys.SELECTED_ITEMS] = arrayOf(this@DockerRuntime)
    }
  }

  companion object {
    private val TAB_MANAGER_KEY = Key.create<IdentityHashMap<DockerRuntime, DockerTabManager>>("docker tab managers")

    private val DEFERRED_RUNTIME_KEY = Key.create<DockerDeferredRuntime<*>>("docker.deferred.runtime")

    internal fun <T: DockerRuntimePresentationInterface> T.setDeferredRuntime(promise: DockerDeferredRuntime<T>) = putUserData(DEFERRED_RUNTIME_KEY, promise)
    /**
     * Returns the receiver itself when it is a deferred runtime, otherwise the one stored by
     * setDeferredRuntime, cast unchecked to the receiver's type.
     */
    internal fun <T: DockerRuntimePresentationInterface> T.getDeferredRuntime(): DockerDeferredRuntime<T>? =
      (this as? DockerDeferredRuntime<T>) ?: getUserData(DEFERRED_RUNTIME_KEY) as DockerDeferredRuntime<T>?

    private val RUNTIMES_WITH_CONTENT = Key.create<MutableSet<DockerRuntime>>("docker.runtimes.with.content")

    @RequiresEdt
    internal fun updateContent(project: Project) {
      // Reads each registered runtime's contributor component in registration order and discards
      // the value.
      getRuntimesWithContent(project).onEach { (it.serviceViewContributor.component) }
    }

    @RequiresEdt
    private fun getRuntimesWithContent(project: Project): MutableSet<DockerRuntime> {
      // The set is created lazily per project; a LinkedHashSet keeps registration order, and
      // access is limited to the EDT rather than locked.
      return project.getUserData(RUNTIMES_WITH_CONTENT) ?: LinkedHashSet<DockerRuntime>().also { project.putUserData(RUNTIMES_WITH_CONTENT, it) }
    }
  }
}
