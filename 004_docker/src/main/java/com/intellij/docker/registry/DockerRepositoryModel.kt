package com.intellij.docker.registry

/** Where to push an image: the registry, the namespace in it, the repository and the tag, as chosen in the push dialog. */
class DockerRepositoryModel {
  /**
   * Every field may be null until the dialog sets it.
   */
  var registry: DockerRegistryConfiguration? = null
  var namespace: String? = null
  var repository: String? = null
  var tag: String? = null
}
