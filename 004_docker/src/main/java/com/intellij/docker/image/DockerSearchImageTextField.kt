package com.intellij.docker.image

import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBTextField

/** The field where an image reference ("name[:tag]") is typed, e.g. to pull it or to run a container from it. */
class DockerSearchImageTextField(@Suppress("unused") private val project: Project) : JBTextField()
