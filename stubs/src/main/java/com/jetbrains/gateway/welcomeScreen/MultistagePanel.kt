// Stand-in for the connector's multistage wizard: stages shown one after another with Back and a forward button; each
// stage says when these buttons may be used. The console host walks it (host.ConsoleWizard).
package com.jetbrains.gateway.welcomeScreen

import com.intellij.util.messages.Topic
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import kotlinx.coroutines.runBlocking

interface MultistagePanel<T> {
  fun init(context: T, canGoBackAndForthConsumer: (Boolean, Boolean) -> Unit)
  fun getComponent(context: T): JComponent
  fun onEnter(context: T, isForward: Boolean)
  suspend fun onGoingToLeave(context: T, isForward: Boolean): Boolean = true
  fun shouldSkip(context: T, isForward: Boolean): Boolean = false
  fun forwardButtonText(): String = "Next"
  fun backButtonText(): String = "Back"
}

interface MultistagePanelDelegate<T> {
  fun onMultistagePanelDone(context: T)
  fun onMultistagePanelBack(context: T)
}

class MultistagePanelContainer<T>(private val panels: List<MultistagePanel<T>>, private val context: T,
                                  private val delegate: MultistagePanelDelegate<T>) : JPanel(BorderLayout()) {
  private val initialized = HashSet<MultistagePanel<T>>()
  private var index = -1
  @Volatile var canGoBack: Boolean = true; private set
  @Volatile var canGoForward: Boolean = true; private set

  val current: MultistagePanel<T>? get() = panels.getOrNull(index)

  /** Set once the delegate has been told that the wizard is done or was left. */
  @Volatile var isFinished: Boolean = false; private set

  init {
    move(true)
  }

  /** The forward button: leaves the stage (if it agrees) for the next one, or tells the delegate the wizard is done. */
  fun forward() {
    if (current?.let { stage -> runBlocking { stage.onGoingToLeave(context, true) } } == false) return
    move(true)
  }

  /** The back button: leaves the stage for the one before, or tells the delegate the user went back out of the wizard. */
  fun back() {
    if (current?.let { stage -> runBlocking { stage.onGoingToLeave(context, false) } } == false) return
    move(false)
  }

  private fun move(isForward: Boolean) {
    var next = index
    do {
      next += if (isForward) 1 else -1
    } while (next in panels.indices && panels[next].shouldSkip(context, isForward))
    when {
      next >= panels.size -> { isFinished = true; delegate.onMultistagePanelDone(context); return }
      next < 0 -> { isFinished = true; delegate.onMultistagePanelBack(context); return }
    }
    index = next
    val stage = panels[next]
    canGoBack = true; canGoForward = true
    if (initialized.add(stage)) stage.init(context) { back, forward -> canGoBack = back; canGoForward = forward }
    removeAll()
    add(stage.getComponent(context), BorderLayout.CENTER)
    stage.onEnter(context, isForward)
  }
}

fun interface WelcomeScreenTabSelectionListener {
  fun selectRecentConnectionsTab(connectorId: String)
}

@JvmField val WELCOME_SCREEN_SELECT_TAB_TOPIC: Topic<WelcomeScreenTabSelectionListener> = Topic(WelcomeScreenTabSelectionListener::class.java)
