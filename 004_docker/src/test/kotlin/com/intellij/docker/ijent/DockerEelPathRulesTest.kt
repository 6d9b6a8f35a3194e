/*
 * Checks the Docker eel path rules without an engine: endpoint encoding into path-safe text, and
 * building and parsing container root paths per format. It also checks when a mount's file
 * attributes may be read directly on the local side, and how a mount's source becomes a local
 * path.
 */
package com.intellij.docker.ijent

import com.github.dockerjava.api.model.Mount
import com.intellij.platform.eel.EelDescriptor
import com.intellij.platform.eel.EelOsFamily
import com.intellij.platform.eel.EelUserPosixInfo
import com.intellij.platform.eel.fs.CreateTemporaryEntryOptions
import com.intellij.platform.eel.fs.EelFileSystemPosixApi
import com.intellij.platform.eel.path.EelPath
import com.intellij.platform.eel.provider.EelMountRoot.DirectAccessOptions
import com.intellij.platform.eel.provider.LocalEelDescriptor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DockerEelPathRulesTest {
  @Test
  fun `endpoints encode to path-safe text and decode back per schema`() {
    // Each scheme gets its own short prefix and separators become '~'; a literal '~' is doubled,
    // so a~b is written a~~b and decode can tell it from a separator.
    val cases = mapOf(
      "unix:///var/run/docker.sock" to "u~var~run~docker.sock",
      "tcp://127.0.0.1:2375" to "tcp~127.0.0.1~2375",
      "ssh://user@example.com:22" to "ssh~user@example.com~22",
      "npipe:////./pipe/docker_engine" to "np~.~pipe~docker_engine",
      "unix:///tmp/a~b/podman.sock" to "u~tmp~a~~b~podman.sock",
    )
    // Each case is checked both ways, so encode and decode must stay exact inverses for these
    // inputs.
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
    // The root is the format's prefix, the container id, '@' and then the encoded endpoint.
    assertEquals("/\$devcontainer.ij/abc123def456@u~tmp~e.sock", root.stringRoot)

    // Whatever follows the root is the path inside the container, and the endpoint is decoded back
    // out of the root.
    val parsed = format.parse(root.stringRoot + "/workspaces/app")!!
    assertEquals("unix:///tmp/e.sock", parsed.endpoint)
    assertEquals("/workspaces/app", parsed.innerPath)
    assertIs<DockerDevcontainerEelDescriptor>(parsed.toEelDescriptor())
    assertIs<DockerEelPathFormat.Devcontainer>(DockerEelPathFormat.detect(root.stringRoot, false))
    assertIs<DockerEelPathFormat.Standard>(DockerEelPathFormat.detect("//docker.ij/x", true))

    // Malformed or foreign paths give null rather than an exception: no '@' endpoint, an id like
    // "short", a path of another format, and an ordinary path.
    assertNull(format.parse("/\$devcontainer.ij/abc123def456/no-endpoint"))
    assertNull(format.parse("/\$devcontainer.ij/short@u~x"))
    assertNull(DockerEelPathFormat.Standard(false).parse(root.stringRoot))
    assertNull(DockerEelPathFormat.detect("/home/user", false))
    assertNull(DockerEelPathFormat.Obsolete(false).parse("/docker-abc-23def456/etc"))
  }

  @Test
  fun `a mount's attributes are read on this machine unless it is read-only or the users differ, its source is this machine's path`() {
    // A bare Posix descriptor used as the container side, distinct from LocalEelDescriptor, which
    // the exception check below depends on.
    val container = object : EelDescriptor { override val osFamily = EelOsFamily.Posix }
    // Builds a filesystem API on the given side whose user has uid and gid both set to id; the
    // temporary-entry methods throw, so any check that reached them would fail.
    fun fs(on: EelDescriptor, id: Int) = object : EelFileSystemPosixApi {
      override val descriptor = on
      override val user = object : EelUserPosixInfo {
        override val home = EelPath.parse("/", on)
        override val uid = id
        override val gid = id
      }
      override suspend fun createTemporaryDirectory(options: CreateTemporaryEntryOptions) = error("not used")
      override suspend fun createTemporaryFile(options: CreateTemporaryEntryOptions) = error("not used")
    }
    val local = EelPath.parse("/home/me/app", LocalEelDescriptor)
    val writable = DockerMountRoot(EelPath.parse("/workspaces/app", container), local, readOnly = false)
    // The same uid 1000 on both sides allows direct reading, even for the posix-attributes option.
    assertTrue(writable.canReadPermissionsDirectly(fs(container, 1000), fs(LocalEelDescriptor, 1000), DirectAccessOptions.PosixAttributesAndAllAccess))
    // Root in the container against uid 1000 locally is allowed, while 1001 against 1000 is
    // refused.
    assertTrue(writable.canReadPermissionsDirectly(fs(container, 0), fs(LocalEelDescriptor, 1000), DirectAccessOptions.BasicAttributesAndWritable))
    assertFalse(writable.canReadPermissionsDirectly(fs(container, 1001), fs(LocalEelDescriptor, 1000), DirectAccessOptions.BasicAttributesAndWritable))
    val readOnly = DockerMountRoot(EelPath.parse("/workspaces/app", container), local, readOnly = true)
    // A read-only mount is refused even with root on both sides.
    assertFalse(readOnly.canReadPermissionsDirectly(fs(container, 0), fs(LocalEelDescriptor, 0), DirectAccessOptions.BasicAttributes))
    // The container-side API must belong to a non-local descriptor; passing the local one throws
    // IllegalArgumentException.
    assertFailsWith<IllegalArgumentException> {
      writable.canReadPermissionsDirectly(fs(LocalEelDescriptor, 0), fs(LocalEelDescriptor, 0), DirectAccessOptions.BasicAttributes)
    }

    // adjustSourcePath turns a mount's source into a local EelPath; a mount with no source gives
    // null.
    assertEquals(local, DockerMountProvider.adjustSourcePath(Mount().withSource("/home/me/app")))
    assertNull(DockerMountProvider.adjustSourcePath(Mount()))
  }
}
