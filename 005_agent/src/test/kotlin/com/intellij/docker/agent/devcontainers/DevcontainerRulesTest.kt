/*
 * Tests rules of the dev container model that need no engine: ModelNormalizer's variable expansion
 * and workspace mount parsing, the matching of forwarded ports to their attributes, and the
 * install order of features.
 */
package com.intellij.docker.agent.devcontainers

import com.intellij.docker.agent.devcontainers.feautures.DevcontainerResource
import com.intellij.docker.agent.devcontainers.feautures.orderFeatures
import com.intellij.docker.agent.devcontainers.model.DevcontainerFeature
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class DevcontainerRulesTest {
  @Test
  fun `normalization expands variables with defaults and the workspace folder, and reads the workspace mount string`() {
    val model = DevcontainerJsonModel.fromString("""
      {
        "workspaceMount": "source=${'$'}{localWorkspaceFolder},target=/src/${'$'}{localWorkspaceFolderBasename},type=bind",
        "containerEnv": {"A": "${'$'}{localEnv:HOME_X}", "B": "${'$'}{localEnv:MISSING:fallback}", "C": "${'$'}{containerEnv:PATH}"},
        "remoteEnv": {"W": "${'$'}{containerWorkspaceFolderBasename}", "ID": "${'$'}{devcontainerId}"},
        "forwardPorts": [8080, "db:5432"]
      }
    """)
    // Going by the expected values, the arguments are the devcontainer id, the local env, the
    // local workspace folder and the container workspace folder.
    val normalized = DevcontainerJsonModel.ModelNormalizer("id1", mapOf("HOME_X" to "/home/x"), Path.of("/local/proj"), "/workspaces/proj")
      .normalizeModel(model)
    assertEquals("/local/proj", normalized.workspaceMount!!.source)
    // ${localWorkspaceFolderBasename} becomes "proj", the last segment of /local/proj.
    assertEquals("/src/proj", normalized.workspaceMount!!.target)
    assertEquals("bind", normalized.workspaceMount!!.type)
    // A missing local variable takes the text after its second colon; containerEnv references are
    // left as written.
    assertEquals(mapOf("A" to "/home/x", "B" to "fallback", "C" to "\${containerEnv:PATH}"), normalized.containerEnv)
    assertEquals(mapOf("W" to "proj", "ID" to "id1"), normalized.remoteEnv)
    // Setting workspaceMount does not fill in workspaceFolder.
    assertNull(normalized.workspaceFolder)
  }

  @Test
  fun `forwarded ports take their attributes by entry, then by port`() {
    val model = DevcontainerJsonModel.fromString("""
      {"forwardPorts": [3000, "db:5432", 9000], "portsAttributes": {"3000": {"label": "web"}, "5432": {"label": "db"}}}
    """)
    // Attributes are looked up first under the whole entry and then under its port number, so
    // "db:5432" finds the "5432" attributes and 9000 gets none.
    val ports = model.associateForwardPortsWithAttributes()
    assertEquals(listOf("3000", "db:5432", "9000"), ports.keys.toList())
    assertEquals("web", ports["3000"]!!["label"].asText())
    assertEquals("db", ports["db:5432"]!!["label"].asText())
    assertNull(ports["9000"])
  }

  @Test
  fun `features install after what they name, pinned ones first, a cycle fails`() {
    // Each feature takes its id from the parsed reference and installs after the given names.
    fun feature(ref: String, vararg after: String) =
      DevcontainerFeature(DevcontainerResource.parse(ref).ref, DevcontainerFeature.FeatureConfig(DevcontainerResource.parse(ref).ref.id, installsAfter = after.toList()), null)
    val a = feature("ghcr.io/org/features/a:1", "ghcr.io/org/features/c")
    val b = feature("./b")
    val c = feature("https://example.invalid/x/devcontainer-feature-c.tgz")
    // a names c in installsAfter, so c comes before a; with nothing pinned, the order is c, a, b.
    assertEquals(listOf("c", "a", "b"), orderFeatures(listOf(a, b, c), null).map { it.ref.id })
    // Pinning ./b moves it to the front, ahead of the installsAfter order.
    assertEquals(listOf("b", "c", "a"), orderFeatures(listOf(a, b, c), listOf("./b")).map { it.ref.id })
    // After the second ordering a is at index 2, which matches the "2-" prefix of its folder name.
    assertEquals("2-a", a.featureFolderName)
    // x and y each name the other, which forms a cycle.
    assertFailsWith<IllegalStateException> { orderFeatures(listOf(feature("./x", "y"), feature("./y", "x")), null) }
  }
}
