package com.intellij.clouds.docker.gateway.utils

import com.jetbrains.gateway.ssh.deploy.ShellArgument

/** The path of a remote path argument, as a string. */
fun ShellArgument.RemotePath.getPathString(): String = path
