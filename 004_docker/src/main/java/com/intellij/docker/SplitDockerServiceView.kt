package com.intellij.docker

import com.intellij.openapi.util.registry.Registry

/** Whether the Services tree is shown by the front-end twins over RPC (split mode) rather than by the backend runtimes. */
fun shouldEnableSplitDockerServiceView(): Boolean = Registry.`is`("docker.split.service.view")
