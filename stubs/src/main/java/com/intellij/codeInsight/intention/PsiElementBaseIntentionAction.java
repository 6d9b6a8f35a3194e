// Stand-in for the IDE platform's PsiElementBaseIntentionAction: an intention on the element at the caret.
package com.intellij.codeInsight.intention;

import com.intellij.codeInsight.intention.preview.IntentionPreviewInfo;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public abstract class PsiElementBaseIntentionAction implements IntentionAction {
  public abstract boolean isAvailable(Project project, Editor editor, PsiElement element);

  public abstract void invoke(Project project, Editor editor, PsiElement element);

  @Override
  public String getText() { return getFamilyName(); }

  @Override
  public boolean startInWriteAction() { return true; }

  /**
   * This stub always gives the empty preview. The platform's default preview runs the action on a
   * copy of the file and shows the resulting diff.
   */
  public IntentionPreviewInfo generatePreview(Project project, Editor editor, PsiFile psiFile) { return IntentionPreviewInfo.EMPTY; }

  @Override
  public final boolean isAvailable(Project project, Editor editor, PsiFile file) {
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    return element != null && isAvailable(project, editor, element);
  }

  @Override
  public final void invoke(Project project, Editor editor, PsiFile file) {
    PsiElement element = file.findElementAt(editor.getCaretModel().getOffset());
    if (element != null) invoke(project, editor, element);
  }
}
