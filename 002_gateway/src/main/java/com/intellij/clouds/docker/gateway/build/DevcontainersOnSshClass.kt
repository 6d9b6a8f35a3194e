package com.intellij.clouds.docker.gateway.build

/** Dev containers built on a host reached over SSH, where the dev containers CLI runs; the category of its log. */
class DevcontainersOnSsh
