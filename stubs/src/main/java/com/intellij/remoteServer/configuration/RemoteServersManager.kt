// Stand-in for the IDE platform's remote-servers framework: the application's servers, saved by the console host's
// settings store (each configuration as the map of its bean properties).
package com.intellij.remoteServer.configuration

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import com.fasterxml.jackson.databind.introspect.Annotated
import com.fasterxml.jackson.databind.introspect.AnnotatedField
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.service
import com.intellij.remoteServer.ServerType
import java.lang.reflect.Modifier
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class RemoteServerImpl<C : ServerConfiguration>(
  private var name: String,
  private val type: ServerType<C>,
  private val configuration: C,
  private val uniqueId: UUID = UUID.randomUUID(),
) : RemoteServer<C> {
  override fun getName(): String = name
  override fun setName(name: String) {
    this.name = name
  }
  override fun getType(): ServerType<C> = type
  override fun getConfiguration(): C = configuration
  override fun getUniqueId(): UUID = uniqueId
  override fun toString(): String = "$name (${type.id})"
}

/**
 * An open class with bodies here, where the platform's RemoteServersManager is abstract.
 */
@com.intellij.openapi.components.Service(com.intellij.openapi.components.Service.Level.APP)
@State(name = "RemoteServers")
open class RemoteServersManager : PersistentStateComponent<RemoteServersManager.ServersState> {
  class ServerState {
    var type: String = ""
    var name: String = ""
    var id: String = ""
    var configuration: Map<String, Any?> = emptyMap()
  }

  class ServersState {
    var servers: List<ServerState> = emptyList()
  }

  private val myServers = CopyOnWriteArrayList<RemoteServer<*>>()

  open val servers: List<RemoteServer<*>> get() = myServers.toList()

  @Suppress("UNCHECKED_CAST")
  open fun <C : ServerConfiguration> getServers(type: ServerType<C>): List<RemoteServer<C>> =
    myServers.filter { it.type === type || it.type.id == type.id }.map { it as RemoteServer<C> }

  open fun <C : ServerConfiguration> findByName(name: String, type: ServerType<C>): RemoteServer<C>? = getServers(type).firstOrNull { it.name == name }

  open fun findById(id: UUID): RemoteServer<*>? = myServers.firstOrNull { it.uniqueId == id }

  open fun <C : ServerConfiguration> createServer(type: ServerType<C>): RemoteServer<C> {
    val names = getServers(type).map { it.name }.toSet()
    var name = type.presentableName
    var i = 2
    while (name in names) name = "${type.presentableName} (${i++})"
    return createServer(type, name)
  }

  open fun <C : ServerConfiguration> createServer(type: ServerType<C>, name: String): RemoteServer<C> =
    RemoteServerImpl(name, type, type.createDefaultConfiguration())

  open fun addServer(server: RemoteServer<*>) {
    myServers += server
    ApplicationManager.getApplication().messageBus.syncPublisher(RemoteServerListener.TOPIC).serverAdded(server)
  }

  open fun removeServer(server: RemoteServer<*>) {
    if (myServers.remove(server)) ApplicationManager.getApplication().messageBus.syncPublisher(RemoteServerListener.TOPIC).serverRemoved(server)
  }

  override fun getState(): ServersState = ServersState().also { state ->
    state.servers = myServers.map { server ->
      ServerState().apply {
        type = server.type.id
        name = server.name
        id = server.uniqueId.toString()
        // The platform keeps a server's configuration as XML through XmlSerializer; here Jackson
        // turns the same bean into a map.
        val bean = (server.configuration as? PersistentStateComponent<*>)?.getState() ?: server.configuration
        @Suppress("UNCHECKED_CAST")
        configuration = mapper.convertValue(bean, Map::class.java) as Map<String, Any?>
      }
    }
  }

  override fun loadState(state: ServersState) {
    myServers.clear()
    for (saved in state.servers) {
      val type = ServerType.findById(saved.type) ?: continue
      myServers += restore(type, saved)
    }
  }

  private fun <C : ServerConfiguration> restore(type: ServerType<C>, saved: ServerState): RemoteServer<C> {
    val configuration = type.createDefaultConfiguration()
    mapper.readerForUpdating(configuration).readValue<C>(mapper.valueToTree<com.fasterxml.jackson.databind.JsonNode>(saved.configuration))
    return RemoteServerImpl(saved.name, type, configuration, runCatching { UUID.fromString(saved.id) }.getOrElse { UUID.randomUUID() })
  }

  companion object {
    @JvmStatic
    fun getInstance(): RemoteServersManager = service()

    /** Bean properties with both a getter and a setter, leaving out transient ones. */
    private val mapper: ObjectMapper = JsonMapper.builder()
      .configure(MapperFeature.REQUIRE_SETTERS_FOR_GETTERS, true)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
      .annotationIntrospector(object : JacksonAnnotationIntrospector() {
        override fun hasIgnoreMarker(m: com.fasterxml.jackson.databind.introspect.AnnotatedMember): Boolean =
          super.hasIgnoreMarker(m) || m.hasAnnotation(com.intellij.util.xmlb.annotations.Transient::class.java) ||
          (m is AnnotatedField && Modifier.isTransient(m.modifiers))
      })
      .build().registerKotlinModule()
  }
}
