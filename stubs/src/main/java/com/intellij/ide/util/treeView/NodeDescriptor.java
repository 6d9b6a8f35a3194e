// Stand-in for the IDE platform's NodeDescriptor: how a tree shows one element (its name and icon).
package com.intellij.ide.util.treeView;

import com.intellij.openapi.project.Project;
import javax.swing.Icon;

public abstract class NodeDescriptor<E> {
  protected final Project myProject;
  private final NodeDescriptor<?> myParentDescriptor;
  protected String myName;
  private Icon myIcon;

  public NodeDescriptor(Project project, NodeDescriptor<?> parentDescriptor) {
    myProject = project;
    myParentDescriptor = parentDescriptor;
  }

  /** Recomputes the presentation; true when it changed. */
  public abstract boolean update();

  public abstract E getElement();

  public NodeDescriptor<?> getParentDescriptor() { return myParentDescriptor; }
  public Icon getIcon() { return myIcon; }
  public void setIcon(Icon icon) { myIcon = icon; }

  @Override public String toString() { return myName; }
}
