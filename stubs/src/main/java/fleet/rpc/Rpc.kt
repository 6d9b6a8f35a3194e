// Stand-in for the RPC framework's API (fleet.rpc): a remote interface, its descriptor, and the @Rpc marker.
package fleet.rpc

import kotlin.reflect.KClass

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Rpc

/** A remote API; in this single-process host the "remote" side is an implementation in the same process. */
interface RemoteApi<Metadata>

class RemoteApiDescriptor<T : RemoteApi<*>>(val apiClass: KClass<T>) {
  override fun toString(): String = "RemoteApiDescriptor(${apiClass.qualifiedName})"
}

inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
