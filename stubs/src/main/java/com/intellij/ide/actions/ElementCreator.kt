// Stand-in for the IDE platform's element creator: creates an element, printing the failure under the error title.
package com.intellij.ide.actions

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement
import host.ConsoleIO

abstract class ElementCreator protected constructor(private val project: Project, private val errorTitle: String) {
  abstract fun create(newName: String): Array<PsiElement>
  abstract fun getActionName(newName: String): String

  fun tryCreate(inputString: String): Array<PsiElement> = try {
    create(inputString)
  }
  catch (e: Exception) {
    // Printed here; the platform shows an error dialog.
    ConsoleIO.out.println("$errorTitle: ${getActionName(inputString)}: ${e.message}")
    PsiElement.EMPTY_ARRAY
  }
}
