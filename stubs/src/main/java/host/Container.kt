// Part of the console host (a stand-in for the IDE platform): the service container behind Application and Project.
package host

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.util.messages.MessageBus
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

abstract class Container(parentBus: MessageBus?, private val stateDir: Path) : UserDataHolderBase(), ComponentManager {
  open fun saveSettings() {
    saveState()
  }

  private val bus = MessageBus(parentBus)
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val services = ConcurrentHashMap<Class<*>, Any>()
  /** Service interface name to implementation name, from plugin.xml. */
  val registrations = LinkedHashMap<String, String>()
  @Volatile private var disposed = false

  /** The level the @Service annotation must name for a light service of this container (empty names both). */
  protected abstract val level: Service.Level

  fun registerInstance(serviceClass: Class<*>, instance: Any) {
    services[serviceClass] = instance
  }

  override fun <T> getService(serviceClass: Class<T>): T {
    services[serviceClass]?.let { return serviceClass.cast(it) }
    synchronized(this) {
      services[serviceClass]?.let { return serviceClass.cast(it) }
      val implName = registrations[serviceClass.name]
      val impl = when {
        implName != null -> Class.forName(implName, true, serviceClass.classLoader)
        isLightService(serviceClass) -> serviceClass
        // as on the platform, a service nobody registered is null
        else -> @Suppress("UNCHECKED_CAST") return delegateService(serviceClass) ?: (null as T)
      }
      val instance: Any = instantiateClass(impl, null)!!
      services[serviceClass] = instance
      if (instance is PersistentStateComponent<*>) loadState(instance)
      return serviceClass.cast(instance)
    }
  }

  /** A service this level does not have: the project asks the application. */
  protected open fun <T> delegateService(serviceClass: Class<T>): T? = null

  private fun isLightService(c: Class<*>): Boolean {
    val annotation = c.getAnnotation(Service::class.java) ?: return false
    return annotation.value.isEmpty() || level in annotation.value
  }

  override fun <T> getServiceIfCreated(serviceClass: Class<T>): T? = services[serviceClass]?.let { serviceClass.cast(it) }

  override fun getMessageBus(): MessageBus = bus

  override fun isDisposed(): Boolean = disposed

  override fun getCoroutineScope(): CoroutineScope = scope

  /** Creates a class the way the host creates services: the constructor that takes what this level offers. */
  override fun <T> instantiateClass(aClass: Class<T>, pluginId: Any?): T {
    val offered = constructorArguments()
    val constructors = aClass.declaredConstructors.sortedByDescending { it.parameterCount }
    for (constructor in constructors) {
      val args = constructor.parameterTypes.map { type -> offered.entries.firstOrNull { type.isAssignableFrom(it.key) }?.value }
      if (args.any { it == null }) continue
      constructor.isAccessible = true
      return aClass.cast(constructor.newInstance(*args.toTypedArray()))
    }
    aClass.declaredFields.firstOrNull { it.name == "INSTANCE" }?.let { return aClass.cast(it.get(null)) }
    error("No constructor of ${aClass.name} takes what the host offers")
  }

  protected open fun constructorArguments(): Map<Class<*>, Any> = mapOf(CoroutineScope::class.java to scope)

  // The settings store: each persistent component's state is kept as JSON under the state folder.
  private val mapper = ObjectMapper().registerKotlinModule()
    .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
    .configure(com.fasterxml.jackson.databind.MapperFeature.REQUIRE_SETTERS_FOR_GETTERS, true) // as the platform's store: read-write properties only
    .configure(SerializationFeature.FAIL_ON_SELF_REFERENCES, false)
    .configure(SerializationFeature.WRITE_SELF_REFERENCES_AS_NULL, true)

  private fun stateFile(component: PersistentStateComponent<*>): Path? =
    component.javaClass.getAnnotation(State::class.java)?.let { stateDir.resolve("${it.name}.json") }

  @Suppress("UNCHECKED_CAST")
  private fun loadState(component: PersistentStateComponent<*>) {
    val file = stateFile(component)
    val type = stateType(component.javaClass)
    if (file == null || type == null || !Files.exists(file)) {
      component.noStateLoaded(); return
    }
    val state: Any = mapper.readValue(file.toFile(), mapper.typeFactory.constructType(type))
    (component as PersistentStateComponent<Any>).loadState(state)
  }

  fun saveState() {
    for (component in services.values.filterIsInstance<PersistentStateComponent<*>>()) {
      val file = stateFile(component) ?: continue
      val state = component.getState() ?: continue
      try {
        Files.createDirectories(file.parent)
        mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), state)
      }
      catch (e: Exception) {
        System.err.println("[host] could not save ${file.fileName}: $e")
      }
    }
  }

  private fun stateType(c: Class<*>): Type? {
    var current: Class<*>? = c
    while (current != null) {
      for (type in current.genericInterfaces + listOfNotNull(current.genericSuperclass)) {
        if (type is ParameterizedType && (type.rawType as? Class<*>)?.let { PersistentStateComponent::class.java.isAssignableFrom(it) } == true) {
          val arg = type.actualTypeArguments[0]
          if (arg is Class<*> || arg is ParameterizedType) return arg
        }
      }
      current = current.superclass
    }
    return null
  }

  override fun dispose() {
    if (disposed) return
    saveState()
    disposed = true
    scope.cancel()
    for (service in services.values.reversed()) {
      if (service is com.intellij.openapi.Disposable && service !== this) Disposer.dispose(service)
    }
    bus.dispose()
  }
}

class HostProject(private val base: Path, val application: HostApplication) :
  Container(application.messageBus, base.resolve(Project.DIRECTORY_STORE_FOLDER)), Project {
  override val level = Service.Level.PROJECT
  override fun getName(): String = base.fileName?.toString() ?: "project"
  override fun getBasePath(): String = base.toString()
  init {
    registerInstance(com.intellij.execution.services.ServiceViewManager::class.java, com.intellij.execution.services.ServiceViewManager())
  }

  override fun constructorArguments(): Map<Class<*>, Any> = mapOf(Project::class.java to this) + super.constructorArguments()
  override fun <T> delegateService(serviceClass: Class<T>): T? = application.getService(serviceClass)
  override fun toString(): String = "Project(${getName()})"
}
