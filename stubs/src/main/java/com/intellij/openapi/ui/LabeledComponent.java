// Stand-in for the IDE platform's labeled component: a label with the component it names.
package com.intellij.openapi.ui;

import com.intellij.ui.components.JBLabel;
import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class LabeledComponent<Comp extends JComponent> extends JPanel {
  private final JBLabel label = new JBLabel();
  private Comp component;
  private String labelLocation = BorderLayout.NORTH;

  public LabeledComponent() {
    super(new BorderLayout());
    add(label, labelLocation, 0);
  }

  public static <Comp extends JComponent> LabeledComponent<Comp> create(Comp component, String text) {
    return create(component, text, BorderLayout.NORTH);
  }

  public static <Comp extends JComponent> LabeledComponent<Comp> create(Comp component, String text, String labelConstraint) {
    LabeledComponent<Comp> result = new LabeledComponent<>();
    result.setComponent(component);
    result.setText(text);
    result.setLabelLocation(labelConstraint);
    return result;
  }

  public Comp getComponent() { return component; }

  public void setComponent(Comp component) {
    if (this.component != null) remove(this.component);
    this.component = component;
    add(component, BorderLayout.CENTER);
  }

  public JBLabel getLabel() { return label; }
  public String getText() { return label.getText(); }
  public void setText(String text) { label.setText(text); }
  public String getLabelLocation() { return labelLocation; }

  public void setLabelLocation(String location) {
    labelLocation = location;
    remove(label);
    add(label, location, 0);
  }
}
