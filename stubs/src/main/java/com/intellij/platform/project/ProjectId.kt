// Stand-in for the IDE platform's project id, used to name a project across the front-end/backend boundary.
package com.intellij.platform.project

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import kotlinx.serialization.Serializable

@Serializable
data class ProjectId(val value: String)

fun Project.projectId(): ProjectId = ProjectId(locationHash)

fun ProjectId.findProjectOrNull(): Project? = ProjectManager.getInstance().openProjects.firstOrNull { it.locationHash == value }

fun ProjectId.findProject(): Project = findProjectOrNull() ?: error("No open project with id $value")

fun projectIdOrNull(project: Project): ProjectId? = if (project.isDisposed) null else project.projectId()
