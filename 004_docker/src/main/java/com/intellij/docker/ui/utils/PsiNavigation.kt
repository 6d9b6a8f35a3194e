package com.intellij.docker.ui.utils

import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.intellij.psi.util.PsiUtilCore

/** What opens the element: the element itself when it can be navigated to, else its file. */
fun PsiElement.toNavigatable(): Navigatable? =
  this as? Navigatable ?: PsiUtilCore.getVirtualFile(this)?.let { OpenFileDescriptor(project, it) }
