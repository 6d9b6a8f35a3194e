// Stand-in for the IDE platform's ToolbarDecorator: a list, table or tree with a toolbar of actions above it (a button
// per action, which runs it in the button's data context; a popup group's button opens its entries as a popup).
package com.intellij.ui;

import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

public class ToolbarDecorator {
  private final JComponent component;
  private final List<AnAction> actions = new ArrayList<>();
  private Border toolbarBorder;
  private boolean addAction = true;
  private boolean removeAction = true;
  private boolean upDownActions = true;

  private ToolbarDecorator(JComponent component) { this.component = component; }

  public static ToolbarDecorator createDecorator(JComponent component) { return new ToolbarDecorator(component); }

  public ToolbarDecorator addExtraAction(AnAction action) { actions.add(action); return this; }

  public List<AnAction> getExtraActions() { return actions; }

  public ToolbarDecorator setToolbarBorder(Border border) { toolbarBorder = border; return this; }

  public ToolbarDecorator disableAddAction() { addAction = false; return this; }

  public ToolbarDecorator disableRemoveAction() { removeAction = false; return this; }

  public ToolbarDecorator disableUpDownActions() { upDownActions = false; return this; }

  public JPanel createPanel() {
    // Only extra actions get buttons, and the add, remove and up/down flags change nothing here;
    // the platform's decorator shows those buttons too unless they are disabled.
    JPanel toolbar = new JPanel(new FlowLayout(FlowLayout.LEFT));
    if (toolbarBorder != null) toolbar.setBorder(toolbarBorder);
    for (AnAction action : actions) {
      String text = action.getTemplatePresentation().getText();
      // An action with no text gets no button here; the platform's toolbar shows it by its icon.
      if (text == null) continue;
      JButton button = new JButton(text);
      button.addActionListener(e -> {
        if (action instanceof ActionGroup group && group.isPopup())
          JBPopupFactory.getInstance().createActionGroupPopup(text, group, DataManager.getInstance().getDataContext(button), null, false).showInCenterOf(button);
        else ActionManager.getInstance().tryToExecute(action, null, button, "ToolbarDecorator", true);
      });
      toolbar.add(button);
    }
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(toolbar, BorderLayout.NORTH);
    panel.add(new JScrollPane(component), BorderLayout.CENTER);
    return panel;
  }
}
