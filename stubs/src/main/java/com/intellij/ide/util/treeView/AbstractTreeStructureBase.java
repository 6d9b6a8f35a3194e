// Stand-in for the IDE platform's AbstractTreeStructureBase: a tree's root, children and descriptors.
package com.intellij.ide.util.treeView;

import com.intellij.ide.projectView.TreeStructureProvider;
import com.intellij.openapi.project.Project;
import java.util.List;

public abstract class AbstractTreeStructureBase {
  protected final Project myProject;

  protected AbstractTreeStructureBase(Project project) { myProject = project; }

  public abstract Object getRootElement();
  /**
   * Left to subclasses here; the platform class builds children from the tree nodes and applies
   * getProviders.
   */
  public abstract Object[] getChildElements(Object element);
  public abstract NodeDescriptor<?> createDescriptor(Object element, NodeDescriptor<?> parentDescriptor);
  public abstract List<TreeStructureProvider> getProviders();
  public abstract void commit();
  public abstract boolean hasSomethingToCommit();
}
