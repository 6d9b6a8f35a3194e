package com.intellij.docker

import com.intellij.ide.scratch.RootType

/** The scratch folder where files downloaded from containers go, one folder per container under it. */
class DockerRootType : RootType("docker", "Docker") {
  companion object {
    /**
     * The single registered instance of this root type.
     */
    @JvmStatic
    fun getInstance(): DockerRootType = findByClass(DockerRootType::class.java)
  }
}
