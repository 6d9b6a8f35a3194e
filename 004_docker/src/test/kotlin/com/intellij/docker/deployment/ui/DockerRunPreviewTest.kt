/*
 * Feeds text typed into the port, volume and environment fields through a DockerRunCliBuilder and
 * compares the preview lines it builds. It then writes the port bindings back into their field to
 * check the text they produce.
 */
package com.intellij.docker.deployment.ui

import com.intellij.docker.agent.cli.model.DockerRunCliBuilder
import com.intellij.docker.agent.cli.model.ParsedCliOptions
import kotlin.test.Test
import kotlin.test.assertEquals

/** The typed port, mount and variable fields as `docker run` reads them, through the command preview they feed. */
class DockerRunPreviewTest {
  /**
   * A Project whose every method call returns null, passed only because the volume field's
   * constructor takes a project.
   */
  private val noProject = java.lang.reflect.Proxy.newProxyInstance(javaClass.classLoader, arrayOf(com.intellij.openapi.project.Project::class.java)) { _, _, _ -> null }
    as com.intellij.openapi.project.Project

  @Test
  fun `typed bindings and options come back in docker run form`() {
    // Commas and spaces both separate bindings here; the text written back at the end is
    // space-separated only.
    val ports = DockerPortBindingsField().apply { text = "8080:80, 127.0.0.1:5353:53/udp 9000" }
    val mounts = DockerVolumeBindingsField(noProject).apply { text = "/src:/app:ro /data" }
    // Semicolons separate pairs and only the first '=' splits key from value, so B keeps the value
    // x=y.
    val env = DockerEnvVarsField().apply { text = "A=1;B=x=y" }
    val builder = DockerRunCliBuilder("img").apply {
      addPublishedPorts(ports.bindings)
      mounts.bindings.forEach { addVolume(it) }
      env.pairs.forEach { (k, v) -> addEnvVar(k, v) }
      setCustomRunOptions(ParsedCliOptions(listOf("--rm", "-l", "a=b", "--init")))
    }
    assertEquals(listOf("docker run", "-d", "-p 8080:80", "-p 127.0.0.1:5353:53/udp", "-p 9000", "-v /src:/app:ro", "-v /data",
                        "-e A=1", "-e B=x=y", "--rm", "-l a=b", "--init", "img"), builder.buildPreviewLines(false))
    // shown again as typed
    ports.setBindings(ports.bindings, false)
    assertEquals("8080:80 127.0.0.1:5353:53/udp 9000", ports.text)
  }
}
