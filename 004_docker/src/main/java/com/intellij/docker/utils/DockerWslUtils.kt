package com.intellij.docker.utils

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.execution.wsl.WSLDistribution
import com.intellij.execution.wsl.WslDistributionManager

/** The WSL distribution a WSL connection runs docker in; null when none is chosen. */
fun DockerCloudConfiguration.getWslDistribution(): WSLDistribution? =
  contributedData?.get("DockerWslConnectionConfigurator.distribution")?.let { WslDistributionManager.getInstance().getOrCreateDistributionByMsId(it) }
