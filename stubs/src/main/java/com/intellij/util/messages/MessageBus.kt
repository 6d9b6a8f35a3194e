// Stand-in for the IDE platform's message bus: topics with listener interfaces; publishing calls every subscriber now.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any> @JvmOverloads constructor(
  private val displayName: String,
  val listenerClass: Class<L>,
  val broadcastDirection: BroadcastDirection = BroadcastDirection.TO_CHILDREN,
) {
  constructor(listenerClass: Class<L>) : this(listenerClass.simpleName, listenerClass)
  constructor(listenerClass: Class<L>, direction: BroadcastDirection) : this(listenerClass.simpleName, listenerClass, direction)

  override fun toString(): String = displayName

  enum class BroadcastDirection { TO_CHILDREN, TO_DIRECT_CHILDREN, NONE, TO_PARENT }

  @Retention(AnnotationRetention.RUNTIME) annotation class AppLevel
  @Retention(AnnotationRetention.RUNTIME) annotation class ProjectLevel

  companion object {
    @JvmStatic
    fun <L : Any> create(displayName: String, listenerClass: Class<L>): Topic<L> = Topic(displayName, listenerClass)
  }
}

interface SimpleMessageBusConnection : Disposable {
  fun <L : Any> subscribe(topic: Topic<L>, handler: L)
  fun disconnect() = dispose()
}

interface MessageBusConnection : SimpleMessageBusConnection {
  /**
   * This has an empty body because publishing already delivers at once; the platform's bus uses it
   * to flush events still queued for the connection.
   */
  fun deliverImmediately() {}
}

class MessageBus(private val parent: MessageBus? = null) : Disposable {
  private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
  private val children = CopyOnWriteArrayList<MessageBus>()
  private val publishers = java.util.concurrent.ConcurrentHashMap<Topic<*>, Any>()

  init {
    parent?.children?.add(this)
  }

  fun connect(): MessageBusConnection = Connection()

  fun connect(parentDisposable: Disposable): MessageBusConnection = Connection().also { Disposer.register(parentDisposable, it) }

  /** A connection that lives as long as the scope. */
  fun connect(scope: kotlinx.coroutines.CoroutineScope): MessageBusConnection =
    Connection().also { c -> scope.coroutineContext[kotlinx.coroutines.Job]?.invokeOnCompletion { Disposer.dispose(c) } }

  fun simpleConnect(): SimpleMessageBusConnection = Connection()

  @Suppress("UNCHECKED_CAST")
  fun <L : Any> syncPublisher(topic: Topic<L>): L = publishers.getOrPut(topic) {
    Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { proxy, method, args ->
      if (method.declaringClass == Any::class.java) {
        return@newProxyInstance when (method.name) {
          "equals" -> proxy === args?.get(0)
          "hashCode" -> System.identityHashCode(proxy)
          else -> "publisher($topic)"
        }
      }
      for (listener in listenersOf(topic)) {
        try {
          method.invoke(listener, *(args ?: emptyArray()))
        }
        catch (e: InvocationTargetException) {
          throw e.targetException
        }
      }
      null
    }
  } as L

  /**
   * This always returns false here since nothing is ever queued, while the platform's bus can
   * report events still pending for the topic.
   */
  fun hasUndeliveredEvents(topic: Topic<*>): Boolean = false

  private fun listenersOf(topic: Topic<*>): List<Any> {
    // Subscribers match by listener class as well as by the Topic object, so two distinct topics
    // with one listener interface share subscribers, unlike the platform's bus.
    val own = subscribers.filter { it.first === topic || it.first.listenerClass == topic.listenerClass }.map { it.second }
    // Only NONE is told apart here: TO_PARENT and TO_DIRECT_CHILDREN also reach every descendant
    // bus, whereas on the platform they reach the parent or only the immediate children.
    return if (topic.broadcastDirection == Topic.BroadcastDirection.NONE) own else own + children.flatMap { it.listenersOf(topic) }
  }

  override fun dispose() {
    subscribers.clear()
    parent?.children?.remove(this)
  }

  private inner class Connection : MessageBusConnection {
    private val mine = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()
    override fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
      val entry = topic to (handler as Any)
      mine.add(entry); subscribers.add(entry)
    }

    override fun dispose() {
      subscribers.removeAll(mine.toSet()); mine.clear()
    }
  }
}
