// Stand-in for the IDE platform's AnActionEvent: the data context, place and presentation of one action run.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.project.Project;

public class AnActionEvent {
  private final DataContext dataContext;
  private final String place;
  private final Presentation presentation;
  private final ActionManager actionManager;
  private final int modifiers;
  private final java.awt.event.InputEvent inputEvent;

  public AnActionEvent(DataContext dataContext, Presentation presentation, String place, ActionUiKind uiKind,
                       java.awt.event.InputEvent inputEvent, int modifiers, ActionManager actionManager) {
    this.dataContext = dataContext;
    this.presentation = presentation;
    this.place = place;
    this.inputEvent = inputEvent;
    this.modifiers = modifiers;
    this.actionManager = actionManager;
  }

  public static AnActionEvent createEvent(DataContext dataContext, Presentation presentation, String place,
                                          ActionUiKind uiKind, java.awt.event.InputEvent event) {
    return new AnActionEvent(dataContext, presentation == null ? new Presentation() : presentation, place, uiKind, event, 0,
                             ActionManager.getInstance());
  }

  public static AnActionEvent createFromDataContext(String place, Presentation presentation, DataContext dataContext) {
    return createEvent(dataContext, presentation, place, ActionUiKind.NONE, null);
  }

  public static AnActionEvent createFromAnAction(AnAction action, java.awt.event.InputEvent event, String place, DataContext dataContext) {
    return createEvent(dataContext, action.getTemplatePresentation().clone(), place, ActionUiKind.NONE, event);
  }

  public Project getProject() { return getData(CommonDataKeys.PROJECT); }
  public <T> T getData(DataKey<T> key) { return dataContext.getData(key); }
  public <T> T getRequiredData(DataKey<T> key) {
    T data = getData(key);
    if (data == null) throw new IllegalStateException("No " + key + " in the data context");
    return data;
  }
  public DataContext getDataContext() { return dataContext; }
  public String getPlace() { return place; }
  public Presentation getPresentation() { return presentation; }
  public ActionManager getActionManager() { return actionManager; }
  public int getModifiers() { return modifiers; }
  public java.awt.event.InputEvent getInputEvent() { return inputEvent; }
  /**
   * These three are always false in this stub, while the platform derives them from the event's
   * place and UI kind.
   */
  public boolean isFromActionToolbar() { return false; }
  public boolean isFromContextMenu() { return false; }
  public boolean isPopupPlace() { return false; }
  /**
   * Always NONE here, because the constructor drops its uiKind argument, whereas the platform
   * returns the kind the event was created with.
   */
  public ActionUiKind getUiKind() { return ActionUiKind.NONE; }
  public AnActionEvent withDataContext(DataContext context) {
    return new AnActionEvent(context, presentation, place, ActionUiKind.NONE, inputEvent, modifiers, actionManager);
  }
}
