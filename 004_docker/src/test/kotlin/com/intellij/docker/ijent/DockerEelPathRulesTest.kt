package com.intellij.docker.ijent

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

class DockerEelPathRulesTest {
  @Test
  fun `endpoints encode to path-safe text and decode back per schema`() {
    val cases = mapOf(
      "unix:///var/run/docker.sock" to "u~var~run~docker.sock",
      "tcp://127.0.0.1:2375" to "tcp~127.0.0.1~2375",
      "ssh://user@example.com:22" to "ssh~user@example.com~22",
      "npipe:////./pipe/docker_engine" to "np~.~pipe~docker_engine",
      "unix:///tmp/a~b/podman.sock" to "u~tmp~a~~b~podman.sock",
    )
    for ((endpoint, encoded) in cases) {
      assertEquals(encoded, DockerEndpointEncoder.encode(endpoint))
      assertEquals(endpoint, DockerEndpointEncoder.decode(encoded))
    }
    // the default endpoint is written as an empty alias and read back as the default
    val default = DockerEndpointEncoder.getDefaultEndpoint()
    assertEquals("", DockerEndpointEncoder.encodeOrAlias(default))
    assertEquals(default, DockerEndpointEncoder.decodeOrDefault(""))
  }

  @Test
  fun `container paths are built and parsed per format, malformed ones are not this format`() {
    val format = DockerEelPathFormat.Devcontainer(false)
    val root = format.buildRootPath(DockerEelPathFormat.ContainerIdentifier.DevcontainerId("abc123def456"), "unix:///tmp/e.sock")
    assertEquals("/\$devcontainer.ij/abc123def456@u~tmp~e.sock", root.stringRoot)

    val parsed = format.parse(root.stringRoot + "/workspaces/app")!!
    assertEquals("unix:///tmp/e.sock", parsed.endpoint)
    assertEquals("/workspaces/app", parsed.innerPath)
    assertIs<DockerDevcontainerEelDescriptor>(parsed.toEelDescriptor())
    assertIs<DockerEelPathFormat.Devcontainer>(DockerEelPathFormat.detect(root.stringRoot, false))
    assertIs<DockerEelPathFormat.Standard>(DockerEelPathFormat.detect("//docker.ij/x", true))

    assertNull(format.parse("/\$devcontainer.ij/abc123def456/no-endpoint"))
    assertNull(format.parse("/\$devcontainer.ij/short@u~x"))
    assertNull(DockerEelPathFormat.Standard(false).parse(root.stringRoot))
    assertNull(DockerEelPathFormat.detect("/home/user", false))
  }
}
