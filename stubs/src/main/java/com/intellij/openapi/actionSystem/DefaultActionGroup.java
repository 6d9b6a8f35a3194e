// Stand-in for the IDE platform's DefaultActionGroup: a list of child actions.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;
import javax.swing.Icon;

public class DefaultActionGroup extends ActionGroup {
  private final List<AnAction> children = new ArrayList<>();

  public DefaultActionGroup() {}
  public DefaultActionGroup(AnAction... actions) { children.addAll(Arrays.asList(actions)); }
  public DefaultActionGroup(List<? extends AnAction> actions) { children.addAll(actions); }
  public DefaultActionGroup(String name, boolean popup) { super(name, popup); }
  public DefaultActionGroup(Supplier<String> name, boolean popup) { super(name, popup); }
  public DefaultActionGroup(String name, List<? extends AnAction> actions) { super(name, false); children.addAll(actions); }
  public DefaultActionGroup(Supplier<String> name, List<? extends AnAction> actions) { super(name, false); children.addAll(actions); }
  public DefaultActionGroup(String text, String description, Icon icon) { super(text, description, icon); }

  public void add(AnAction action) { children.add(action); }
  /**
   * Appends at the end whatever the constraints say, unlike the platform, which puts the action
   * first, last, or before or after the named action.
   */
  public void add(AnAction action, Constraints constraints) { children.add(action); }
  public void addAll(AnAction... actions) { children.addAll(Arrays.asList(actions)); }
  public void addAll(List<? extends AnAction> actions) { children.addAll(actions); }
  public void addSeparator() { children.add(Separator.getInstance()); }
  public void addSeparator(String text) { children.add(new Separator(text)); }
  public void addAction(AnAction action) { children.add(action); }
  public void remove(AnAction action) { children.remove(action); }
  public void removeAll() { children.clear(); }
  public int getChildrenCount() { return children.size(); }
  public AnAction[] getChildActionsOrStubs() { return children.toArray(AnAction.EMPTY_ARRAY); }
  public List<AnAction> getChildren(@org.jetbrains.annotations.NotNull ActionManager actionManager) { return new ArrayList<>(children); }
  @Override public AnAction[] getChildren(AnActionEvent e) { return children.toArray(AnAction.EMPTY_ARRAY); }

  public static DefaultActionGroup createPopupGroup(Supplier<String> name) { return new DefaultActionGroup(name, true); }
}
