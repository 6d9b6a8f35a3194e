// Stand-in for the IDE platform's service container API (the host creates services on first request).
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Service(vararg val value: Level = []) {
  enum class Level { APP, PROJECT }
}


inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java) ?: error("No service ${T::class.java.name}")

inline fun <reified T : Any> serviceOrNull(): T? = ApplicationManager.getApplication().getService(T::class.java)

inline fun <reified T : Any> serviceIfCreated(): T? = ApplicationManager.getApplication().getServiceIfCreated(T::class.java)

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java) ?: error("No service ${T::class.java.name}")

inline fun <reified T : Any> ComponentManager.serviceOrNull(): T? = getService(T::class.java)

inline fun <reified T : Any> ComponentManager.serviceIfCreated(): T? = getServiceIfCreated(T::class.java)

inline fun <reified T : Any> Project.service(): T = getService(T::class.java) ?: error("No service ${T::class.java.name}")

/**
 * Looks the service up at once without suspending, where the platform may suspend while creating
 * it.
 */
suspend inline fun <reified T : Any> serviceAsync(): T = ApplicationManager.getApplication().getService(T::class.java) ?: error("No service ${T::class.java.name}")

suspend inline fun <reified T : Any> ComponentManager.serviceAsync(): T = getService(T::class.java) ?: error("No service ${T::class.java.name}")

interface PersistentStateComponent<T> {
  fun getState(): T?
  fun loadState(state: T)
  fun noStateLoaded() {}
  fun initializeComponent() {}
}

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class State(
  val name: String,
  val storages: Array<Storage> = [],
  val category: SettingsCategory = SettingsCategory.OTHER,
  val reloadable: Boolean = true,
  val allowLoadInTests: Boolean = false,
  val presentableName: kotlin.reflect.KClass<*> = Any::class,
  val exportable: Boolean = false,
  val reportStatistic: Boolean = true,
  val defaultStateAsResource: Boolean = false,
)

@Retention(AnnotationRetention.RUNTIME)
annotation class Storage(
  val value: String = "",
  val roamingType: RoamingType = RoamingType.DEFAULT,
  val deprecated: Boolean = false,
  val exportable: Boolean = false,
)

enum class RoamingType { DISABLED, LOCAL, DEFAULT, PER_OS }

enum class SettingsCategory { TOOLS, SYSTEM, CODE, UI, KEYMAP, PLUGINS, OTHER }

object StoragePathMacros {
  const val WORKSPACE_FILE = "workspace.xml"
  const val PRODUCT_WORKSPACE_FILE = "product-workspace.xml"
  const val NON_ROAMABLE_FILE = "other.xml"
  const val CACHE_FILE = "cache.xml"
}

interface ComponentManagerEx : ComponentManager

