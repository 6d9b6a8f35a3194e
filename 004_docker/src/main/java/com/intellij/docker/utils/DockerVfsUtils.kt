/*
 * Extensions on VirtualFile that find the file's PSI file, select the file in the Project View
 * pane, or open it in an editor. The last two return the file itself, so calls can be chained.
 */
package com.intellij.docker.utils

import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.impl.ProjectViewPane
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.concurrency.annotations.RequiresReadLock

@RequiresReadLock
fun VirtualFile.toPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)

@RequiresEdt
fun VirtualFile.selectInProjectView(project: Project, withFocus: Boolean = true): VirtualFile = apply {
  ProjectView.getInstance(project).apply {
    // Switches to the Project View pane before selecting, so the selection lands in that pane.
    changeView(ProjectViewPane.ID)
    select(null, this@selectInProjectView, withFocus)
  }
}

fun VirtualFile.openInEditor(project: Project, withFocus: Boolean): VirtualFile = apply {
  OpenFileDescriptor(project, this@apply).navigate(withFocus)
}
