// Stand-in for the IDE platform's ActionManager: the actions plugin.xml registers, by id (the console host fills it).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.application.ApplicationManager;
import java.util.List;

public abstract class ActionManager {
  public static ActionManager getInstance() { return ApplicationManager.getApplication().getService(ActionManager.class); }

  public abstract AnAction getAction(String id);
  public ActionToolbar createActionToolbar(String place, ActionGroup group, boolean horizontal) {
    return new com.intellij.openapi.actionSystem.impl.ActionToolbarImpl(place, group, horizontal);
  }
  public abstract String getId(AnAction action);
  public abstract void registerAction(String id, AnAction action);
  public abstract void unregisterAction(String id);
  public abstract List<String> getActionIdList(String prefix);
  public boolean isGroup(String actionId) { return getAction(actionId) instanceof ActionGroup; }
  /** Runs the action in the data context of the component (as a click on a button that shows it), when its update enables it. */
  public void tryToExecute(AnAction action, java.awt.event.InputEvent inputEvent, javax.swing.JComponent contextComponent, String place, boolean now) {
    // Runs at once whatever now says and returns nothing, unlike the platform, which returns an
    // ActionCallback.
    AnActionEvent event = AnActionEvent.createEvent(com.intellij.ide.DataManager.getInstance().getDataContext(contextComponent),
                                                    action.getTemplatePresentation().clone(), place, ActionUiKind.NONE, inputEvent);
    action.update(event);
    if (event.getPresentation().isEnabled()) action.actionPerformed(event);
  }
}
