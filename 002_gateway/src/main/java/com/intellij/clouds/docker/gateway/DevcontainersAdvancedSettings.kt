/*
 * Gives typed access to dev container options held in the platform's advanced settings. It also
 * writes a one-time default for native project opening on IntelliJ IDEA Ultimate once the
 * application has initialized.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.ide.ApplicationInitializedListener
import com.intellij.ide.util.RunOnceUtil
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.util.PlatformUtils
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
object DevcontainersAdvancedSettings {
  fun getUseFastClone(): Boolean {
    // Any exception from this lookup makes the result true, while the other getters let exceptions
    // propagate.
    return runCatching {
      AdvancedSettings.getBoolean("dev.containers.fast.clone")
    }.getOrDefault(true)
  }

  fun getAlwaysUseLatestBackend(): Boolean {
    return AdvancedSettings.getBoolean("dev.containers.always.use.latest.backend")
  }

  fun getShowConnectionNotificationOnTimeout(): Boolean {
    return AdvancedSettings.getBoolean("dev.containers.show.connection.notification.on.timeout")
  }

  fun setShowConnectionNotificationOnTimeout(value: Boolean) {
    AdvancedSettings.setBoolean("dev.containers.show.connection.notification.on.timeout", value)
  }

  class NativeProjectOpenSetter : ApplicationInitializedListener {
    override suspend fun execute() {
      // Let's make native mode default for Ultimate users but won't change this setting if users switch it by themselves
      if (PlatformUtils.isIdeaUltimate()) {
        // The id string is what records this write as done, so changing it would run the write
        // again on existing installs.
        RunOnceUtil.runOnceForApp("set.default.devcontainer.project.open.action") {
          AdvancedSettings.setBoolean("open.devcontainer.projects.natively", true)
        }
      }
    }
  }
}
