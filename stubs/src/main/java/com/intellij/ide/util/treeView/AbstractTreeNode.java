// Stand-in for the IDE platform's AbstractTreeNode: a node of a tree structure with a value, a parent and children.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.PresentationData;
import com.intellij.openapi.project.Project;
import java.util.Collection;

public abstract class AbstractTreeNode<T> {
  private final Project myProject;
  private final T myValue;
  private AbstractTreeNode<?> myParent;

  protected AbstractTreeNode(Project project, T value) {
    myProject = project;
    myValue = value;
  }

  public abstract Collection<? extends AbstractTreeNode<?>> getChildren();

  public abstract void update(PresentationData presentation);

  public Project getProject() { return myProject; }
  public T getValue() { return myValue; }
  public AbstractTreeNode<?> getParent() { return myParent; }
  public void setParent(AbstractTreeNode<?> parent) { myParent = parent; }
}
