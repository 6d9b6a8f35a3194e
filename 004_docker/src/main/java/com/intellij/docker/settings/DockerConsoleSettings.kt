/*
 * Holds the application-wide Docker console options, persisted in docker.xml, and announces
 * changes on the message bus. Writing the folding flag, whether from the settings page or from
 * loadState, publishes settingsChanged to TOPIC subscribers, while getState copies the flag into a
 * fresh State for saving.
 */
package com.intellij.docker.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.messages.Topic
import kotlin.properties.Delegates

@com.intellij.openapi.components.State(name = "DockerConsoleSettings", storages = [Storage("docker.xml")])
@Service(Service.Level.APP)
class DockerConsoleSettings : PersistentStateComponent<DockerConsoleSettings.State> {

  /**
   * Obtained when the service is created; calls on it go synchronously to subscribers of TOPIC.
   */
  internal val settingsChangePublisher = ApplicationManager.getApplication().getMessageBus().syncPublisher<SettingsChangeListener>(
    SettingsChangeListener.Companion.TOPIC)

  /**
   * Enable folding in the Docker log console
   */
  var enableFoldingForLogConsole: Boolean by Delegates.observable(/* initialValue = */
                                                                     true, /* onChange = */ { _, _, _ ->
    settingsChangePublisher.settingsChanged()
  })

  /**
   * Builds a new State on each call, so a state returned earlier does not follow later changes to
   * the flag.
   */
  override fun getState(): State {
    val state = State()
    state.enableFoldingForLogConsole = enableFoldingForLogConsole

    return state
  }

  /**
   * Assigning through the observable property fires settingsChanged even when the loaded value
   * equals the current one.
   */
  override fun loadState(state: State) {
    enableFoldingForLogConsole = state.enableFoldingForLogConsole
  }

  interface SettingsChangeListener {
    fun settingsChanged()

    companion object {
      @Topic.AppLevel
      val TOPIC: Topic<SettingsChangeListener> = Topic<SettingsChangeListener>(SettingsChangeListener::class.java,
                                                                              Topic.BroadcastDirection.TO_CHILDREN)
    }
  }

  /**
   * The default of true matches the service field's initial value, so a missing stored entry
   * leaves folding on.
   */
  class State : BaseState() {
    var enableFoldingForLogConsole: Boolean by property(true)
  }

  companion object {
    fun getInstance(): DockerConsoleSettings = service()
  }
}
