/*
 * Extension helpers on a path representation: one appends text to its inner path, and the other
 * chooses a descriptor class by the kind of container identifier.
 */
package com.intellij.docker.ijent

fun DockerEelPathFormat.PathRepresentation.plus(string: String): DockerEelPathFormat.PathRepresentation {
  return copy(innerPath = innerPath + string)
}

fun DockerEelPathFormat.PathRepresentation.toEelDescriptor(): DockerEelDescriptor {
  return when (containerIdentifier) {
    is DockerEelPathFormat.ContainerIdentifier.Id -> DockerContainerEelDescriptor(this)
    is DockerEelPathFormat.ContainerIdentifier.DevcontainerId -> DockerDevcontainerEelDescriptor(this)
  }
}
