/*
 * Checks DockerRepoTag parsing and matching: how a name is split into namespace and repository,
 * the "latest" default tag, the qualified name once a domain is set, ownership by a registry
 * address and namespace, and which strings count as valid references.
 */
package com.intellij.docker.agent

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DockerRepoTagTest {
  @Test
  fun `the namespace is split off, a registry fills in the domain, ownership and the reference format are checked`() {
    val tag = DockerRepoTag.fromString("team/app")
    assertEquals("team", tag.namespace)
    assertEquals("app", tag.repository)
    assertNull(tag.domain)
    assertFalse(tag.hasCustomTag())
    assertEquals("latest", tag.tagNotNull)

    tag.domain = "127.0.0.1:5000"
    assertEquals("127.0.0.1:5000/team/app", tag.qualifiedRepository)
    // The registry scheme is ignored when matching, but a different namespace or port means the
    // tag is not owned.
    assertTrue(tag.isOwnedBy("http://127.0.0.1:5000", "team"))
    assertFalse(tag.isOwnedBy("127.0.0.1:5000", "other"))
    assertFalse(tag.isOwnedBy("127.0.0.1:5001", null))

    assertTrue(DockerRepoTag.fromString("localhost:5000/a/b/c:1.0").isValidReferenceFormat())
    // Invalid references: a space, upper case and `+`; then a tag that starts with `-`.
    assertFalse(DockerRepoTag.fromString("My App:v+1").isValidReferenceFormat())
    assertFalse(DockerRepoTag.fromString("app:-x").isValidReferenceFormat())
  }
}
