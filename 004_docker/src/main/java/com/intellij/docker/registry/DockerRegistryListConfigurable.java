/*
 * Settings page that lists Docker registries in a master-details tree, with each node wrapping an
 * editor for one DockerRegistryConfiguration. reset rebuilds the nodes from the registry manager.
 * apply commits the editors, copies each node's display name into its registry and adds registries
 * the manager lacks. processRemovedItems deletes manager registries that no longer have a node.
 * Every node editor is registered under one disposable, which disposeUIResources releases.
 */
package com.intellij.docker.registry;

import com.intellij.docker.i18n.DockerBundle;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.DumbAwareAction;
import com.intellij.openapi.ui.MasterDetailsComponent;
import com.intellij.openapi.ui.NamedConfigurable;
import com.intellij.openapi.util.Disposer;
import com.intellij.ui.TreeSpeedSearch;
import com.intellij.ui.speedSearch.SpeedSearchSupply;
import com.intellij.util.IconUtil;
import com.intellij.util.text.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class DockerRegistryListConfigurable extends MasterDetailsComponent implements SearchableConfigurable {
  @NonNls public static final String ID = "DockerRegistry";
  /**
   * Parent of every per-registry editor, so disposing it releases them all at once.
   */
  private final Disposable myDisposable = Disposer.newDisposable();

  public DockerRegistryListConfigurable() {
    initTree();
  }

  @Override
  @NotNull
  protected String getEmptySelectionString() {
    String emptySelectionString = DockerBundle.message("configurable.DockerRegistryListConfigurable.empty.selection.string");
    return emptySelectionString;
  }

  @Override
  public @Nls String getDisplayName() {
    return DockerBundle.message("configurable.DockerRegistryListConfigurable.display.name");
  }

  @Override
  public void reset() {
    // Existing nodes are removed first so repeated resets do not duplicate entries; super.reset
    // runs after the new nodes exist.
    myRoot.removeAllChildren();
    for (DockerRegistryConfiguration registry : DockerRegistryManager.getInstance().getRegistries()) {
      addRegistryNode(registry, false);
    }
    super.reset();
  }

  private MyNode addRegistryNode(DockerRegistryConfiguration registry, boolean isNew) {
    // isNew is true only for registries created by the add action, false for those loaded from the
    // manager.
    DockerRegistryConfigurable registryConfigurable = new DockerRegistryConfigurable(registry, TREE_UPDATER, isNew);
    MyNode node = new MyNode(registryConfigurable);
    addNode(node, myRoot);
    Disposer.register(myDisposable, registryConfigurable);
    return node;
  }

  @Override
  @NotNull
  public String getId() {
    return ID;
  }

  @Override
  public @NotNull Runnable enableSearch(String option) {
    // The search runs later as a runnable; requireNonNull throws if the tree lacks the
    // speed-search supply installed in initTree.
    Runnable runnable = () -> Objects.requireNonNull(SpeedSearchSupply.getSupply(myTree, true)).findAndSelectElement(option);
    return runnable;
  }

  @Override
  protected void initTree() {
    super.initTree();
    // Speed search matches each node by its display name.
    TreeSpeedSearch.installOn(myTree, true, treePath -> ((MyNode)treePath.getLastPathComponent()).getDisplayName());
  }

  @Override
  protected void processRemovedItems() {
    // Registries still shown in the tree are collected, and any manager registry missing from them
    // is deleted.
    Set<DockerRegistryConfiguration> registries = new HashSet<>();
    for (NamedConfigurable<DockerRegistryConfiguration> configurable : getConfiguredRegistries()) {
      registries.add(configurable.getEditableObject());
    }
    // Deletions are gathered first, so the manager is not changed while its list is being
    // iterated.
    List<DockerRegistryConfiguration> toDelete = new ArrayList<>();
    DockerRegistryManager registryManager = DockerRegistryManager.getInstance();
    for (DockerRegistryConfiguration registry : registryManager.getRegistries()) {
      if (!registries.contains(registry)) {
        toDelete.add(registry);
      }
    }
    for (DockerRegistryConfiguration registry : toDelete) {
      registryManager.removeRegistry(registry);
    }
  }

  @Override
  public void apply() throws ConfigurationException {
    // Editors are applied first; the set of known registries then keeps existing ones from being
    // added twice.
    super.apply();
    DockerRegistryManager registryManager = DockerRegistryManager.getInstance();
    Set<DockerRegistryConfiguration> registries = new HashSet<>(registryManager.getRegistries());
    for (NamedConfigurable<DockerRegistryConfiguration> configurable : getConfiguredRegistries()) {
      DockerRegistryConfiguration registry = configurable.getEditableObject();
      // The node's display name is the source of truth for the registry name.
      registry.setName(configurable.getDisplayName());
      if (!registries.contains(registry)) {
        registryManager.addRegistry(registry);
      }
    }
  }

  @Override
  public String getHelpTopic() {
    return "docker.registry";
  }

  @Override
  public void disposeUIResources() {
    Disposer.dispose(myDisposable);
    super.disposeUIResources();
  }

  @Override
  protected @NotNull ArrayList<AnAction> createActions(boolean fromPopup) {
    ArrayList<AnAction> actions = new ArrayList<>();
    actions.add(new AddRegistryAction());
    actions.add(new MyDeleteAction(this));
    return actions;
  }

  @Override
  protected boolean wasObjectStored(Object editableObject) {
    // Always true, so every edited object is treated as already stored.
    return true;
  }

  private List<NamedConfigurable<DockerRegistryConfiguration>> getConfiguredRegistries() {
    List<NamedConfigurable<DockerRegistryConfiguration>> configurables = new ArrayList<>();
    // Only direct children of the root are read, in tree order.
    for (int i = 0; i < myRoot.getChildCount(); i++) {
      MyNode node = (MyNode)myRoot.getChildAt(i);
      configurables.add((NamedConfigurable<DockerRegistryConfiguration>)node.getConfigurable());
    }
    return configurables;
  }

  private final class AddRegistryAction extends DumbAwareAction {
    private AddRegistryAction() {
      super(DockerBundle.messagePointer("configurable.DockerRegistryListConfigurable.AddRegistryAction.text"), Presentation.NULL_STRING, IconUtil.getAddIcon());
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
      // Starts from "Docker Registry" and accepts a candidate only if no node has exactly that
      // display name.
      String name = UniqueNameGenerator.generateUniqueName(
        "Docker Registry",
        existingName -> {
          for (NamedConfigurable<DockerRegistryConfiguration> configurable : getConfiguredRegistries()) {
            if (configurable.getDisplayName().equals(existingName)) {
              return false;
            }
          }
          return true;
        });
      // The new registry is marked new and selected, so its editor is shown at once.
      MyNode node = addRegistryNode(new DockerRegistryConfiguration().withName(name), true);
      selectNodeInTree(node);
    }
  }
}
