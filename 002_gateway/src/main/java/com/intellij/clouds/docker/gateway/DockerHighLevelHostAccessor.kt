package com.intellij.clouds.docker.gateway

import com.intellij.clouds.docker.gateway.executor.DevcontainerCommandExecutor
import com.jetbrains.gateway.ssh.HighLevelHostAccessor

/** The connector's worker deployed in a dev container, together with the executor that reaches the container. */
class DockerHighLevelHostAccessor(val executor: DevcontainerCommandExecutor, worker: HighLevelHostAccessor) : HighLevelHostAccessor by worker
