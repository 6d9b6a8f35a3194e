// Stand-in for the host's eel API: builders of process and login shell options.
package com.intellij.platform.eel

import com.intellij.platform.eel.path.EelPath
import kotlinx.coroutines.CoroutineScope

class ExecuteProcessOptionsBuilder(private val exe: String) {
  private var args: List<String> = emptyList()
  private var env: Map<String, String> = emptyMap()
  private var workingDirectory: EelPath? = null
  private var interactionOptions: EelExecApi.InteractionOptions? = null
  private var scope: CoroutineScope? = null

  fun args(args: List<String>) = apply { this.args = args }
  fun args(vararg args: String) = args(args.toList())
  fun env(env: Map<String, String>) = apply { this.env = env }
  fun workingDirectory(dir: EelPath?) = apply { workingDirectory = dir }
  fun interactionOptions(options: EelExecApi.InteractionOptions?) = apply { interactionOptions = options }
  fun scope(scope: CoroutineScope?) = apply { this.scope = scope }

  fun build(): EelExecApi.ExecuteProcessOptions = Options(exe, args, env, workingDirectory, interactionOptions, null, scope)

  private data class Options(
    override val exe: String,
    override val args: List<String>,
    override val env: Map<String, String>,
    override val workingDirectory: EelPath?,
    override val interactionOptions: EelExecApi.InteractionOptions?,
    override val ptyOrStdErrSettings: EelExecApi.InteractionOptions?,
    override val scope: CoroutineScope?,
  ) : EelExecApi.ExecuteProcessOptions
}

class LoginShellOptionsBuilder {
  private var interactive = false
  private var pty: EelExecApi.Pty? = null
  private var env: Map<String, String> = emptyMap()
  private var workingDirectory: EelPath? = null
  private var scope: CoroutineScope? = null

  fun interactive(interactive: Boolean) = apply { this.interactive = interactive }
  fun pty(pty: EelExecApi.Pty?) = apply { this.pty = pty }
  fun scope(scope: CoroutineScope?) = apply { this.scope = scope }

  fun build(): EelExecApi.LoginShellOptions = Options(interactive, pty, env, workingDirectory, scope)

  private data class Options(
    override val interactive: Boolean,
    override val pty: EelExecApi.Pty?,
    override val env: Map<String, String>,
    override val workingDirectory: EelPath?,
    override val scope: CoroutineScope?,
  ) : EelExecApi.LoginShellOptions
}
