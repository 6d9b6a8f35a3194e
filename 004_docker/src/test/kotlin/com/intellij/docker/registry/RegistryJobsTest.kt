/*
 * Tests registry jobs through RegistryTestHost against the engine and the loopback registry at
 * REGISTRY: adding a GitLab registry on the settings page, browsing and pulling through the
 * registry backend API, answering the push dialog, and the image dashboard's actions. push and
 * image are helpers shared by the tests. push puts the base image into the registry under a given
 * name and tag, and image polls the connection's image cache for a tag. Each test removes the
 * images and containers it made in a finally block.
 */
package com.intellij.docker.registry

import com.intellij.docker.agent.DockerAgent
import com.intellij.docker.agent.DockerAgentProgressCallback
import com.intellij.docker.agent.DockerAgentRepositoryConfig
import com.intellij.docker.agent.TestEngine.IMAGE
import com.intellij.docker.agent.TestEngine.REGISTRY
import com.intellij.docker.runtimes.DockerImageRuntime
import com.intellij.docker.runtimes.DockerServerRuntime
import com.intellij.docker.splitApi.registry.DockerRegistryBackendApi
import com.intellij.docker.splitApi.registry.DockerRegistryEventCollector
import com.intellij.docker.splitApi.registry.DockerRegistryEventDto
import com.intellij.docker.utils.refreshDockerRegistry
import com.intellij.docker.view.details.DockerTabManager
import com.intellij.docker.view.details.image.DockerImageDashboardTab
import com.intellij.docker.view.details.image.DockerImageDetailsProvider
import com.intellij.docker.view.registry.DockerGitlabRegistryProvider
import com.intellij.docker.view.registry.DockerRegistryProvider
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.platform.project.projectId
import host.ConsoleIO
import java.io.BufferedReader
import java.io.StringReader
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.future.await
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Timeout

/** H1, H2, D5, D1 from the console host against the engine and the loopback registry. */
@Timeout(180)
class RegistryJobsTest {
  /**
   * The h-reg namespace groups every repository these tests push to the loopback registry.
   */
  private val repository = "$REGISTRY/h-reg/busybox"

  private suspend fun DockerAgent.push(name: String, tag: String) {
    var failure: String? = null
    // !! fails the test when the base image is not in the engine.
    findImageByIdOrTag(IMAGE).getOrThrow()!!.pushImage(DockerAgentRepositoryConfig(name, tag), object : DockerAgentProgressCallback {
      override fun step(status: String?, current: Long, total: Long) {}
      override fun succeeded(message: String?) {}
      // Only a failure message is kept; it is checked once the push completes.
      override fun failed(message: String) { failure = message }
    }).waitForCompletion()
    assertNull(failure)
  }

  private fun RegistryTestHost.image(runtime: DockerServerRuntime, tag: String): DockerImageRuntime {
    var found: DockerImageRuntime? = null
    // The connection's image cache fills in the background, so the helper polls until an image
    // carries the tag.
    await("image $tag in the connection") { found = runtime.runtimesManager.myImages.values.firstOrNull { tag in it.imageRepoTags }; found != null }
    return found!!
  }

  @Test
  fun `H1 a GitLab registry is added with its token in the password safe, tested, renamed and removed`() = runBlocking {
    RegistryTestHost().use { h ->
      val added = h.type("settings DockerRegistry", "add", "loopback", "2", REGISTRY, "tester", "secret", "ok")
      assertContains(added, "Registry [Docker Hub]")
      assertContains(added, "Access token []")
      // the page tests the connection as its fields are answered (the loopback registry takes any credentials)
      assertContains(added, "Test connection\n  Connection successful")
      val registry = DockerRegistryManager.getInstance().registries.single()
      assertEquals(DockerGitlabRegistryProvider().id, registry.registryProviderId)
      assertEquals(REGISTRY, registry.address)
      // The token is stored in the password safe, not on the registry object.
      assertEquals("secret", PasswordSafe.instance.getPassword(registry.createCredentialAttributes()!!))
      assertNull(registry.password)

      // Renames the first registry; the empty answers keep its other fields.
      h.type("settings DockerRegistry", "edit 1", "renamed", "", "", "", "", "ok")
      assertEquals("renamed", DockerRegistryManager.getInstance().registries.single().name)
      h.type("settings DockerRegistry", "delete 1", "ok")
      assertTrue(DockerRegistryManager.getInstance().registries.isEmpty())
    }
  }

  @Test
  fun `H2 the loopback registry is browsed down to a tag, refreshed, and the tag pulled into the connection`() = runBlocking {
    RegistryTestHost().use { h ->
      val runtime = h.connect()
      val agent = runtime.agent
      val reference = "$repository:h2"
      agent.push(repository, "h2")
      // The local copy is removed after the push, so the pull must fetch the image from the
      // registry.
      agent.dockerClient.removeImageCmd(reference).exec()
      try {
        DockerRegistryManager.getInstance().addRegistry(h.loopbackRegistry())
        val api = DockerRegistryBackendApi()
        val registryId = DockerRegistryManager.getInstance().registryRoots.single().getRegistryId()
        // Walks namespace, then repository, then tag, each looked up by name and addressed by the
        // id returned.
        val namespace = api.getDockerNamespaces(registryId).single { it.name == "h-reg" }
        val repo = api.getDockerRepositories(registryId, namespace.id).single { it.name == "busybox" }
        val tag = api.getDockerTags(registryId, namespace.id, repo.id).single { it.name == "h2" }

        api.pullActionPerformed(h.project.projectId(), tag.id, registryId)
        // The pull runs asynchronously, so the test polls the engine for the image.
        h.await("the pulled image") { runBlocking { agent.findImageByIdOrTag(reference).getOrThrow() != null } }

        api.refreshRegistry(registryId, h.project.projectId())
        val refreshed = withTimeout(10_000) {
          // A refresh replaces the registry: the event names the old id as stale and carries the
          // fresh registry. The test waits up to 10 seconds for it.
          DockerRegistryEventCollector.getInstance().serverEvents.first { it is DockerRegistryEventDto.RegistryRefreshed && it.staleId == registryId }
        } as DockerRegistryEventDto.RegistryRefreshed
        assertNotEquals(registryId, refreshed.freshRegistry.id)
        assertTrue(api.getDockerNamespaces(refreshed.freshRegistry.id).any { it.name == "h-reg" })
        // The stale id no longer lists any namespace.
        assertTrue(api.getDockerNamespaces(registryId).isEmpty())
      }
      finally {
        runCatching { agent.dockerClient.removeImageCmd(reference).withForce(true).exec() }
      }
    }
  }

  @Test
  fun `D5 an image is pushed to the loopback registry as the push dialog is answered`() = runBlocking {
    RegistryTestHost().use { h ->
      val runtime = h.connect()
      val registry = h.loopbackRegistry()
      DockerRegistryManager.getInstance().addRegistry(registry)
      // Waits for the base image to be in the cache, so the services tree lists it.
      h.image(runtime, IMAGE)
      val tag = "p${System.nanoTime()}"
      val pushed = "$REGISTRY/h-reg/d5:$tag"
      try {
        val services = h.printed { h.host.execute("services") }
        // Takes the node number from the services line naming the image; when there is none, the
        // test fails with the printed tree.
        val node = Regex("""(\d+)\. ${Regex.escape(IMAGE)}""").find(services)?.groupValues?.get(1) ?: error(services)
        val dialog = h.printed {
          // A user reads each field before answering: the registry's namespaces load meanwhile. An emptied repository
          // is refused, and the dialog asks again.
          ConsoleIO.input = object : BufferedReader(StringReader("\nh-reg\n-\n$tag\n\nh-reg\nd5\n$tag\n")) {
            // Each answer is read 700 ms late; the second group of answers follows the refused
            // first attempt.
            override fun readLine(): String? = Thread.sleep(700).let { super.readLine() }
          }
          h.host.execute("action Docker.RemoteServers.PushImage $node")
          // The action pushes, then refreshes the registry's tree.
          h.await("the refreshed registry tree") { runCatching { runBlocking {
          DockerRegistryProvider.getRegistryRoot(registry)!!.getNamespaceNodes().single { it.namespace.name == "h-reg" }
            .getRepositoryNodes().single { it.repository.name == "d5" }.getTagNodes().any { it.tag.name == tag } } }.getOrDefault(false) }
        }
        assertContains(dialog, "Registry [loopback]")
        assertContains(dialog, "Repository is required")
      }
      finally {
        runCatching { runtime.agent.dockerClient.removeImageCmd(pushed).exec() }
      }
    }
  }

  @Test
  fun `D1 the image's details give its dashboard, whose remove action untags the image`() = runBlocking {
    RegistryTestHost().use { h ->
      val runtime = h.connect()
      val extra = "localhost/h-reg-d1:extra"
      // Splitting on ":" gives the repository "localhost/h-reg-d1" and the tag "extra".
      val repositoryAndTag = extra.split(":")
      runtime.agent.dockerClient.tagImageCmd(IMAGE, repositoryAndTag[0], repositoryAndTag[1]).exec()
      try {
        val image = h.image(runtime, extra)
        // The image's details give exactly one tab, the dashboard.
        val tab = DockerImageDetailsProvider(image).provideTabsForTabManager(DockerTabManager(h.project)).single() as DockerImageDashboardTab
        tab.onRemoveTagAction(extra)
        assertNull(runtime.agent.findImageByIdOrTag(extra).getOrThrow())
        // Removing the extra tag leaves the base image in place.
        assertFalse(runtime.agent.findImageByIdOrTag(IMAGE).getOrThrow() == null)
      }
      finally {
        runCatching { runtime.agent.dockerClient.removeImageCmd(extra).exec() }
      }
    }
  }

  @Test
  fun `D1 the image dashboard's Create Container runs a new image configuration of the image`() = runBlocking {
    RegistryTestHost().use { h ->
      val runtime = h.connect()
      val name = "h-reg-d1-created-${System.nanoTime()}"
      try {
        var node = 0
        h.await("the image's node") {
          // 0 means the image's line has not appeared yet, and the await keeps polling.
          node = Regex("""(\d+)\. [^\n]*${Regex.escape(IMAGE)}""").find(h.type("services"))?.groupValues?.get(1)?.toInt() ?: 0
          node > 0
        }
        // the image (kept), the container's name, -P, -p, entrypoint, command, then the defaults
        val created = h.type("press $node Create Container…", "", name, "n", "n", "n", "y", "sleep 60", *Array(8) { "" })
        assertContains(created, "Applied")
        // Inspecting throws until the container exists, so a failure counts as not yet running.
        h.await("the container") { runCatching { runtime.agent.dockerClient.inspectContainerCmd(name).exec().state.running == true }.getOrDefault(false) }
        // The new container runs the same image id as the base image.
        assertEquals(runtime.agent.dockerClient.inspectImageCmd(IMAGE).exec().id, runtime.agent.dockerClient.inspectContainerCmd(name).exec().imageId)
      }
      finally {
        runCatching { runtime.agent.dockerClient.removeContainerCmd(name).withForce(true).exec() }
      }
    }
  }
}
