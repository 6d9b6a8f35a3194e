// Stand-in for the IDE platform's text field with extensions; the console host prints an extension's tooltip when it
// is added (an error icon's message, for example).
package com.intellij.ui.components.fields;

import com.intellij.ui.components.JBTextField;
import host.ConsoleIO;
import java.util.ArrayList;
import java.util.List;

public class ExtendableTextField extends JBTextField implements ExtendableTextComponent {
  private final List<Extension> extensions = new ArrayList<>();

  public ExtendableTextField() {}
  public ExtendableTextField(int columns) { super(columns); }

  public List<Extension> getExtensions() { return List.copyOf(extensions); }

  @Override public void addExtension(Extension extension) {
    if (extensions.contains(extension)) return;
    extensions.add(extension);
    if (extension.getTooltip() != null) ConsoleIO.INSTANCE.getOut().println(extension.getTooltip());
  }

  @Override public void removeExtension(Extension extension) { extensions.remove(extension); }
}
