package com.intellij.docker.utils

/** An outside tool (minikube, podman, a CLI) could not give what a connection needs; the message is shown to the user. */
class ExternalToolException @JvmOverloads constructor(message: String?, cause: Throwable? = null) :
  Exception(message, cause)
