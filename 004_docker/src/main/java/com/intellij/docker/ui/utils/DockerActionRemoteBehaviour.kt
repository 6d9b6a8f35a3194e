package com.intellij.docker.ui.utils

import com.intellij.docker.shouldEnableSplitDockerServiceView
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehavior

/** Front-end twins act on the front-end in split mode; otherwise the backend runtimes do. */
fun getDockerActionRemoteBehaviour(): ActionRemoteBehavior =
  if (shouldEnableSplitDockerServiceView()) ActionRemoteBehavior.FrontendOnly else ActionRemoteBehavior.BackendOnly
