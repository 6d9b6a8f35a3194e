// Stand-in for the IDE platform's dialogs: on the console the center panel's fields are asked one per line
// (host.ConsoleForm), the dialog's own validation runs and its message is printed, then OK is performed.
package com.intellij.openapi.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import host.ConsoleForm;
import host.ConsoleIO;
import javax.swing.JComponent;

public abstract class DialogWrapper {
  public static final int OK_EXIT_CODE = 0;
  public static final int CANCEL_EXIT_CODE = 1;

  private final Disposable disposable = Disposer.newDisposable("DialogWrapper");
  private String title = "";
  private String okButtonText = "OK";
  private boolean okActionEnabled = true;
  private JComponent centerPanel;
  private int exitCode = CANCEL_EXIT_CODE;

  protected DialogWrapper(Project project) { this(project, true); }
  /**
   * The project and canBeParent are ignored; no window is ever created to parent.
   */
  protected DialogWrapper(Project project, boolean canBeParent) {}
  protected DialogWrapper(boolean canBeParent) {}

  protected void init() { centerPanel = createCenterPanel(); }

  protected abstract JComponent createCenterPanel();

  protected ValidationInfo doValidate() { return null; }

  protected javax.swing.border.Border createContentPaneBorder() { return null; }

  /** Called right before the dialog is shown, its content built. */
  protected void beforeShowCallback() {}

  protected javax.swing.JPanel createButtonsPanel(java.util.List<? extends javax.swing.JButton> buttons) { return new javax.swing.JPanel(); }

  protected void doOKAction() { close(OK_EXIT_CODE); }

  public void doCancelAction() { close(CANCEL_EXIT_CODE); }

  public void close(int exitCode) {
    this.exitCode = exitCode;
    Disposer.dispose(disposable);
  }

  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
  public void setOKButtonText(String text) { okButtonText = text; }
  public String getOKButtonText() { return okButtonText; }
  public boolean isOKActionEnabled() { return okActionEnabled; }
  public void setOKActionEnabled(boolean enabled) { okActionEnabled = enabled; }
  public int getExitCode() { return exitCode; }
  public void setSize(int width, int height) {}
  public boolean isOK() { return exitCode == OK_EXIT_CODE; }
  public Disposable getDisposable() { return disposable; }
  public JComponent getContentPane() { return centerPanel; }
  public JComponent getContentPanel() { return centerPanel; }

  /** Asks the fields, validates (asking again after a message), then performs OK; false when cancelled. */
  public boolean showAndGet() {
    if (centerPanel == null) init();
    beforeShowCallback();
    // a wizard inside the dialog: its stages' buttons close the dialog
    if (host.ConsoleWizard.INSTANCE.walkIn(centerPanel)) {
      if (!isOK()) doCancelAction();
      return isOK();
    }
    while (true) {
      ConsoleIO.INSTANCE.getOut().println("== " + title);
      if (!ConsoleForm.INSTANCE.fill(centerPanel)) {
        doCancelAction();
        ConsoleIO.INSTANCE.getOut().println("Cancelled");
        return false;
      }
      ValidationInfo info = doValidate();
      if (info == null && centerPanel instanceof DialogPanel panel) {
        java.util.List<ValidationInfo> infos = panel.validateAll();
        if (!infos.isEmpty()) info = infos.get(0);
      }
      if (info != null) {
        ConsoleIO.INSTANCE.getOut().println(info);
        if (info.okEnabled || info.warning) { /* a warning lets OK go on */ }
        else continue;
      }
      // Here a disabled OK cancels the dialog, while the platform only keeps the button disabled.
      if (!okActionEnabled) {
        ConsoleIO.INSTANCE.getOut().println("Error: " + okButtonText + " is not available");
        doCancelAction();
        return false;
      }
      if (centerPanel instanceof DialogPanel panel) panel.apply();
      doOKAction();
      if (isOK()) return true;
    }
  }

  public void show() { showAndGet(); }

  private boolean resizable = true;
  public boolean isResizable() { return resizable; }
  public void setResizable(boolean resizable) { this.resizable = resizable; }
  /**
   * A no-op, as is setSize: nothing is laid out on the console.
   */
  public void pack() {}
}
