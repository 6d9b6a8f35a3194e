package com.intellij.docker.agent.remote

import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.CompletableFuture

/** The output streams of a running exec and its exit code once it ends. */
class DockerExecResult(val stdout: InputStream, val stderr: InputStream, val exitCode: CompletableFuture<Int>)

/** The streams of a container attached to, and its exit code once it ends. */
class DockerAttachResult(
  val stdin: OutputStream,
  val stdout: InputStream,
  val stderr: InputStream,
  val exitCodePromise: CompletableFuture<Int>,
)
