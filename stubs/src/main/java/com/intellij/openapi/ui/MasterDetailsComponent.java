// Stand-in for the IDE platform's master-details settings page: a tree of named configurables with add and delete
// actions. The console host drives it as a list (host.ConsoleForm).
package com.intellij.openapi.ui;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.DumbAwareAction;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public abstract class MasterDetailsComponent implements Configurable {
  /** A tree node holding one named configurable. */
  public static class MyNode extends DefaultMutableTreeNode {
    public MyNode(NamedConfigurable<?> configurable) { super(configurable); }

    public NamedConfigurable<?> getConfigurable() { return (NamedConfigurable<?>)getUserObject(); }

    public String getDisplayName() { return getConfigurable() == null ? "" : getConfigurable().getDisplayName(); }

    @Override public String toString() { return getDisplayName(); }
  }

  /** An add group whose first choice may be preselected. */
  public interface ActionGroupWithPreselection {
    ActionGroup getActionGroup();
    default int getDefaultIndex() { return 0; }
  }

  /** Deletes the selected nodes of the given component. */
  public static class MyDeleteAction extends DumbAwareAction {
    private final MasterDetailsComponent component;

    public MyDeleteAction(MasterDetailsComponent component) {
      super("Delete");
      this.component = component;
    }

    @Override public void actionPerformed(AnActionEvent e) {
      TreePath[] paths = component.myTree.getSelectionPaths();
      if (paths == null) return;
      List<MyNode> nodes = new ArrayList<>();
      for (TreePath path : paths) if (path.getLastPathComponent() instanceof MyNode node && node != component.myRoot) nodes.add(node);
      component.removeNodes(nodes);
    }
  }

  protected final MyNode myRoot = new MyNode(null);
  protected final JTree myTree = new JTree(new DefaultTreeModel(myRoot));

  /** Redraws the selected node, after its configurable renamed it. */
  protected final Runnable TREE_UPDATER = () -> {
    javax.swing.tree.TreePath path = myTree.getSelectionPath();
    if (path != null) ((DefaultTreeModel)myTree.getModel()).nodeChanged((javax.swing.tree.TreeNode)path.getLastPathComponent());
  };

  /** Whether the object a node edits was already stored (nodes of unstored objects count as modified). */
  protected boolean wasObjectStored(Object editableObject) { return true; }
  private final Set<NamedConfigurable<?>> initialized = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
  private JPanel myWholePanel;
  private boolean uiInitialized;

  protected MasterDetailsComponent() {
    myTree.setRootVisible(false);
  }

  protected void initTree() {}

  protected void initUi() {}

  protected List<AnAction> createActions(boolean fromPopup) { return null; }

  /** The actions of the list (add, delete), as the subclass creates them. */
  public List<AnAction> getActions() {
    List<AnAction> actions = createActions(false);
    return actions == null ? List.of() : actions;
  }

  public JTree getTree() { return myTree; }
  public MyNode getRoot() { return myRoot; }

  protected String getEmptySelectionString() { return null; }

  protected void processRemovedItems() {}

  @Override public JComponent createComponent() {
    if (!uiInitialized) {
      uiInitialized = true;
      initUi();
    }
    if (myWholePanel == null) {
      myWholePanel = new JPanel(new BorderLayout());
      // Only the tree is built, in a scroll pane, whereas the platform's page also shows the
      // selected node's configurable beside the tree in a splitter.
      myWholePanel.add(new JScrollPane(myTree), BorderLayout.WEST);
    }
    return myWholePanel;
  }

  /** Set when nodes were deleted since the last apply or reset: the page is modified then. */
  private boolean hasDeletedItems;

  @Override public boolean isModified() {
    if (hasDeletedItems) return true;
    // Only the root's direct children are checked here, while the platform walks the whole tree,
    // so changes in nested nodes would count there.
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      NamedConfigurable<?> c = ((MyNode)myRoot.getChildAt(i)).getConfigurable();
      if (isInitialized(c) && c.isModified()) return true;
    }
    return false;
  }

  @Override public void apply() throws ConfigurationException {
    processRemovedItems();
    hasDeletedItems = false;
    // Like isModified, this applies only the root's direct children, not the nested nodes the
    // platform also visits.
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      NamedConfigurable<?> c = ((MyNode)myRoot.getChildAt(i)).getConfigurable();
      if (isInitialized(c) && c.isModified()) c.apply();
    }
  }

  @Override public void reset() {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      NamedConfigurable<?> c = ((MyNode)myRoot.getChildAt(i)).getConfigurable();
      if (isInitialized(c)) c.reset();
    }
    ((DefaultTreeModel)myTree.getModel()).reload();
  }

  @Override public void disposeUIResources() {
    for (int i = 0; i < myRoot.getChildCount(); i++) ((MyNode)myRoot.getChildAt(i)).getConfigurable().disposeUIResources();
    initialized.clear();
    myWholePanel = null;
  }

  public boolean isInitialized(NamedConfigurable<?> configurable) { return initialized.contains(configurable); }

  /** Builds the node's page (once) and marks it initialized, as selecting it in the tree does. */
  public JComponent initializeConfigurable(NamedConfigurable<?> configurable) {
    JComponent component = configurable.createComponent();
    if (initialized.add(configurable)) configurable.reset();
    return component;
  }

  protected void addNode(MyNode node, MyNode parent) {
    parent.add(node);
    ((DefaultTreeModel)myTree.getModel()).reload(parent);
  }

  protected void removeNodes(List<? extends MyNode> nodes) {
    for (MyNode node : nodes) {
      node.removeFromParent();
      initialized.remove(node.getConfigurable());
      // Every removed node marks the page modified here, whereas the platform counts only nodes
      // whose object wasObjectStored reports as stored.
      hasDeletedItems = true;
    }
    ((DefaultTreeModel)myTree.getModel()).reload();
  }

  public void selectNodeInTree(MyNode node) {
    if (node == null) return;
    myTree.setSelectionPath(new TreePath(node.getPath()));
    initializeConfigurable(node.getConfigurable());
  }

  public void selectNodeInTree(String displayName) {
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      MyNode node = (MyNode)myRoot.getChildAt(i);
      if (node.getDisplayName().equals(displayName)) { selectNodeInTree(node); return; }
    }
  }

  public Object getSelectedObject() {
    TreePath path = myTree.getSelectionPath();
    if (path == null || !(path.getLastPathComponent() instanceof MyNode node) || node.getConfigurable() == null) return null;
    return node.getConfigurable().getEditableObject();
  }

  public List<MyNode> getNodes() {
    List<MyNode> result = new ArrayList<>();
    for (int i = 0; i < myRoot.getChildCount(); i++) result.add((MyNode)myRoot.getChildAt(i));
    return result;
  }
}
