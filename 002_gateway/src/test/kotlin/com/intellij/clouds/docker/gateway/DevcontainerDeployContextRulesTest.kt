/*
 * Checks how applyServer picks and keeps the open strategy of a deploy context, using two servers
 * that differ only by name. The native-opening setting is flipped between the steps. It is
 * restored in finally, where the host is also disposed and the folder deleted.
 */
package com.intellij.clouds.docker.gateway

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerCloudType
import com.intellij.openapi.options.advanced.AdvancedSettings
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.remoteServer.configuration.RemoteServersManager
import com.jetbrains.gateway.ssh.IntelliJPlatformProduct
import host.ConsoleHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotSame
import kotlin.test.assertSame

class DevcontainerDeployContextRulesTest {
  /** The open strategy follows the server: native while the local engine may open projects natively, kept for the same server, renewed on a change (the chosen IDE carried to a new connector strategy). */
  @Test
  fun `strategy of a deploy context`() {
    val dir = Files.createTempDirectory("h-devc2-rules")
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(ByteArrayOutputStream()), unitTestMode = true)
    try {
      val manager = RemoteServersManager.getInstance()
      @Suppress("UNCHECKED_CAST")
      fun server(name: String) = manager.createServer(DockerCloudType.getInstance(), name)
        .also { it.configuration.apiUrl = "unix:///tmp/docker-plugin-engine/podman.sock" } as RemoteServer<DockerCloudConfiguration>
      val a = server("a")
      val b = server("b")

      val context = DevcontainerDeployContext.createForUnknownServer()
      // Before any server is applied the context knows none and is in neither mode, and reading
      // strategy throws.
      assertFalse(context.isServerKnown() || context.isNativeMode || context.isGatewayMode)
      assertFailsWith<IllegalStateException> { context.strategy }

      // With native opening off, a gateway strategy is expected.
      AdvancedSettings.setBoolean("open.devcontainer.projects.natively", false)
      context.applyServer(a)
      val gateway = assertIs<DevcontainerOpenStrategy.Gateway>(context.strategy)
      gateway.preselectedIde = IntelliJPlatformProduct.IDEA
      // Applying the same server again must keep the very same strategy instance.
      context.applyServer(a)
      assertSame(gateway, context.strategy)
      // A different server makes a new strategy, yet the IDE preselected on the old one is carried
      // over.
      context.applyServer(b)
      assertNotSame(gateway, context.strategy)
      assertSame(IntelliJPlatformProduct.IDEA, context.getGatewayStrategy().preselectedIde)

      AdvancedSettings.setBoolean("open.devcontainer.projects.natively", true)
      // With native opening on, reapplying the same server b now yields a native strategy, and the
      // gateway accessor then throws.
      context.applyServer(b)
      assertIs<DevcontainerOpenStrategy.Native>(context.strategy)
      assertFailsWith<IllegalStateException> { context.getGatewayStrategy() }
    }
    finally {
      AdvancedSettings.setBoolean("open.devcontainer.projects.natively", false)
      host.dispose()
      dir.toFile().deleteRecursively()
    }
  }
}
