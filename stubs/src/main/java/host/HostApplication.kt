// Part of the console host (a stand-in for the IDE platform): the application, its extension area and actions.
package host

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.application.Application
import com.intellij.openapi.components.Service
import com.intellij.openapi.extensions.ExtensionsArea
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import java.awt.EventQueue
import java.nio.file.Path
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.Future

class HostApplication(configDir: Path, private val unitTestMode: Boolean) : Container(null, configDir.resolve("options")), Application {
  override val level = Service.Level.APP
  private val pool = Executors.newCachedThreadPool { r -> Thread(r, "pooled").apply { isDaemon = true } }
  val extensionsArea = HostExtensionsArea(this)
  val actionManager = HostActionManager()
  val projects = CopyOnWriteArrayList<Project>()
  /** Set when the host quits: its projects close as the application exits. */
  @Volatile var exitInProgress = false

  init {
    registerInstance(ExtensionsArea::class.java, extensionsArea)
    registerInstance(ActionManager::class.java, actionManager)
    registerInstance(ProjectManager::class.java, object : ProjectManager() {
      override fun getOpenProjects(): Array<Project> = projects.toTypedArray()
      // Throws when no project is open and otherwise returns the first open project, unlike the
      // platform, whose default project is a separate template project that is never among the
      // open ones.
      override fun getDefaultProject(): Project = projects.first()
    })
  }

  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)
  override fun invokeAndWait(runnable: Runnable) = if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeAndWait(runnable)
  override fun isUnitTestMode(): Boolean = unitTestMode
  override fun isExitInProgress(): Boolean = exitInProgress
  override fun executeOnPooledThread(runnable: Runnable): Future<*> = pool.submit(runnable)
  override fun <T> executeOnPooledThread(callable: Callable<T>): Future<T> = pool.submit(callable)
  override fun saveSettings() = saveState()
  override fun saveAll() = saveState().also { projects.filterIsInstance<Container>().forEach { it.saveState() } }
}

/** Extensions by qualified extension point name: instances are created on first request, from the plugin.xml elements. */
class HostExtensionsArea(private val application: HostApplication) : ExtensionsArea {
  val elements = ConcurrentHashMap<String, MutableList<XmlElement>>()
  private val instances = ConcurrentHashMap<String, List<Any>>()
  private val added = ConcurrentHashMap<String, CopyOnWriteArrayList<Any>>()

  @Suppress("UNCHECKED_CAST")
  override fun <T> getExtensions(name: String): List<T> {
    val created = instances.getOrPut(name) { elements[name].orEmpty().mapNotNull { create(name, it) } }
    return (created + added[name].orEmpty()) as List<T>
  }

  fun create(name: String, element: XmlElement): Any? {
    val className = IMPLEMENTATION_ATTRIBUTES.firstNotNullOfOrNull { element[it] } ?: return null
    return try {
      application.instantiateClass(Class.forName(className), null)
    }
    catch (e: Throwable) {
      System.err.println("[host] cannot create extension $className of $name: $e"); null
    }
  }

  override fun getElements(name: String): List<Map<String, String>> = elements[name].orEmpty().map { it.attributes }

  override fun <T> registerExtension(name: String, extension: T, parentDisposable: Disposable?) {
    val list = added.getOrPut(name) { CopyOnWriteArrayList() }
    list.add(extension as Any)
    if (parentDisposable != null) Disposer.register(parentDisposable) { list.remove(extension) }
  }

  companion object {
    val IMPLEMENTATION_ATTRIBUTES = listOf("implementation", "implementationClass", "instance", "serviceImplementation", "className", "class", "provider")
  }
}

class HostActionManager : ActionManager() {
  private val actions = ConcurrentHashMap<String, AnAction>()
  override fun getAction(id: String): AnAction? = actions[id]
  override fun getId(action: AnAction): String? = actions.entries.firstOrNull { it.value === action }?.key
  override fun registerAction(id: String, action: AnAction) {
    actions[id] = action
  }
  override fun unregisterAction(id: String) {
    actions.remove(id)
  }
  override fun getActionIdList(prefix: String): List<String> = actions.keys.filter { it.startsWith(prefix) }.sorted()
}
