/*
 * Application-level persistent settings for Compose service completion: three flags, all true by
 * default, stored in docker.xml with roaming disabled. Each flag has a private backing field and a
 * public property. The property's setter publishes settingsChanged on the application message bus
 * only when the value really changes. getState copies the current values into a fresh State.
 * loadState writes them straight into the backing fields.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.RoamingType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.messages.Topic

@State(name = "DockerComposeServiceCompletionSettings", storages = [Storage(value = "docker.xml", roamingType = RoamingType.DISABLED)])
@Service(Service.Level.APP)
class ComposeServiceCompletionSettings : PersistentStateComponent<ComposeServiceCompletionSettings.State> {

  /**
   * syncPublisher delivers each notification to subscribers synchronously, on the thread that
   * calls the setter.
   */
  private val settingsChangePublisher = ApplicationManager.getApplication().messageBus.syncPublisher(SettingsChangeListener.TOPIC)

  private var serviceCompletionEnabledValue: Boolean = true
  private var popupOnBasicCompletionEnabledValue: Boolean = true
  private var chooseFromListHintEnabledValue: Boolean = true

  var serviceCompletionEnabled: Boolean
    get() = serviceCompletionEnabledValue
    set(value) {
      // Assigning the same value, for example true over true, publishes nothing.
      if (serviceCompletionEnabledValue != value) {
        serviceCompletionEnabledValue = value
        settingsChangePublisher.settingsChanged()
      }
    }

  var chooseFromListHintEnabled: Boolean
    get() = chooseFromListHintEnabledValue
    set(value) {
      if (chooseFromListHintEnabledValue != value) {
        chooseFromListHintEnabledValue = value
        settingsChangePublisher.settingsChanged()
      }
    }

  var popupOnBasicCompletionEnabled: Boolean
    get() = popupOnBasicCompletionEnabledValue
    set(value) {
      if (popupOnBasicCompletionEnabledValue != value) {
        popupOnBasicCompletionEnabledValue = value
        settingsChangePublisher.settingsChanged()
      }
    }

  /**
   * These defaults match the backing-field defaults, so a state with nothing persisted restores
   * the same values.
   */
  class State : BaseState() {
    var serviceCompletionEnabled by property(true)
    var popupOnBasicCompletionEnabled by property(true)
    var chooseFromListHintEnabled by property(true)
  }

  override fun getState(): State {
    return State().also {
      it.serviceCompletionEnabled = serviceCompletionEnabled
      it.popupOnBasicCompletionEnabled = popupOnBasicCompletionEnabled
      it.chooseFromListHintEnabled = chooseFromListHintEnabled
    }
  }

  // Loading state does not notify listeners
  override fun loadState(state: State) {
    serviceCompletionEnabledValue = state.serviceCompletionEnabled
    popupOnBasicCompletionEnabledValue = state.popupOnBasicCompletionEnabled
    chooseFromListHintEnabledValue = state.chooseFromListHintEnabled
  }

  fun interface SettingsChangeListener {
    fun settingsChanged()

    companion object {
      @Topic.AppLevel
      val TOPIC: Topic<SettingsChangeListener> = Topic(SettingsChangeListener::class.java, Topic.BroadcastDirection.TO_CHILDREN)
    }
  }

  companion object {
    fun getInstance(): ComposeServiceCompletionSettings = service()
  }
}
