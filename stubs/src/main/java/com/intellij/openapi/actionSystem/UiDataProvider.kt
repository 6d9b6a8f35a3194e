// Stand-in for the IDE platform's UI data providers: a component puts what it offers into a sink.
package com.intellij.openapi.actionSystem

fun interface UiDataProvider {
  fun uiDataSnapshot(sink: DataSink)

  companion object {
    /** [component] in a panel that offers what [provider] puts into the sink. */
    @JvmStatic
    fun wrapComponent(component: javax.swing.JComponent, provider: UiDataProvider): javax.swing.JComponent =
      object : javax.swing.JPanel(java.awt.BorderLayout()), UiDataProvider by provider {}.apply { add(component) }
  }
}

interface DataSink {
  operator fun <T : Any> set(key: DataKey<T>, data: T?)
  /**
   * Computes the value at once, where the platform's sink defers it until asked.
   */
  fun <T : Any> lazy(key: DataKey<T>, data: () -> T?) = set(key, data())
}

/** Collects what a provider offers into a data context. */
class MapDataSink : DataSink, DataContext {
  private val values = HashMap<String, Any>()
  override fun <T : Any> set(key: DataKey<T>, data: T?) {
    if (data != null) values.putIfAbsent(key.name, data)
  }
  override fun getData(dataId: String): Any? = values[dataId]
}
