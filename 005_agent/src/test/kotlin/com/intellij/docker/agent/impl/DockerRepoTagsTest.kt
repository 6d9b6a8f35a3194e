/*
 * Compares validDockerRepoTagFromString with DockerRepoTag.fromString: a well-formed reference,
 * registry port and digest included, passes through unchanged, and a malformed one is rewritten.
 */
package com.intellij.docker.agent.impl

import com.intellij.docker.agent.DockerRepoTag
import kotlin.test.Test
import kotlin.test.assertEquals

class DockerRepoTagsTest {
  @Test
  fun `a valid reference is kept, digest included, and an invalid one is corrected`() {
    val typed = "127.0.0.1:5000/team/app:1.0@sha256:abc"
    assertEquals(DockerRepoTag.fromString(typed).fullyQualifiedReference, validDockerRepoTagFromString(typed).fullyQualifiedReference)
    assertEquals(typed, validDockerRepoTagFromString(typed).fullyQualifiedReference)

    // Upper case is lowered, the space becomes '-' and '+' becomes '_'.
    assertEquals("my-app:v_1", validDockerRepoTagFromString("My App:v+1").fullyQualifiedReference)
  }
}
