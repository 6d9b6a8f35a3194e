// Stand-in for fleet.rpc: remote API interfaces and their descriptors (here every call stays in-process).
package fleet.rpc

import kotlin.reflect.KClass

interface RemoteApi<Metadata>

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Rpc

class RemoteApiDescriptor<T : RemoteApi<*>>(val apiClass: KClass<T>)

inline fun <reified T : RemoteApi<*>> remoteApiDescriptor(): RemoteApiDescriptor<T> = RemoteApiDescriptor(T::class)
