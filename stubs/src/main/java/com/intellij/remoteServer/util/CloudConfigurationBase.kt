// Stand-in for the IDE platform's remote-servers framework: the base of a cloud connection's configuration.
package com.intellij.remoteServer.util

import com.intellij.remoteServer.configuration.ServerConfigurationBase

abstract class CloudConfigurationBase<Self : CloudConfigurationBase<Self>> : ServerConfigurationBase<Self>()
