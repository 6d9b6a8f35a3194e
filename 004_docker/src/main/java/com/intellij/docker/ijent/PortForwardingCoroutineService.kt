package com.intellij.docker.ijent

import com.intellij.openapi.components.Service
import kotlinx.coroutines.CoroutineScope

/** The project's scope for forwarded ports: they are served while the project is open. */
@Service(Service.Level.PROJECT)
internal class PortForwardingCoroutineService(val coroutineScope: CoroutineScope)
