package com.intellij.docker.view.registry

/** GitLab's configurator: the default fields, with the password labelled as an access token. */
internal class DockerGitlabRegistryProviderCreateConfiguratorClosure(tokenText: String)
  : DockerRegistryProvider.Configurator.Default(passwordLabel = tokenText)
