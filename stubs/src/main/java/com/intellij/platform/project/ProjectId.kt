// Stand-in for the IDE platform's ProjectId: a project named across the front end and back end by its location hash.
package com.intellij.platform.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager

data class ProjectId(val value: String)

fun projectIdOrNull(project: Project): ProjectId? = if (project.isDisposed) null else ProjectId(project.locationHash)

fun ProjectId.findProjectOrNull(): Project? = ProjectManager.getInstance().openProjects.firstOrNull { it.locationHash == value }
