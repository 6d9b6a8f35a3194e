package com.intellij.clouds.docker.gateway
