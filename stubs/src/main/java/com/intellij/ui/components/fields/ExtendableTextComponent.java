// Stand-in for the IDE platform's text component with extensions (icons inside the field).
package com.intellij.ui.components.fields;

import javax.swing.Icon;

public interface ExtendableTextComponent {
  void addExtension(Extension extension);
  void removeExtension(Extension extension);

  interface Extension {
    Icon getIcon(boolean hovered);
    default String getTooltip() { return null; }
    default Runnable getActionOnClick() { return null; }
    /** The width the extension takes in the field: its icon and a gap. */
    default int getPreferredSpace() { Icon icon = getIcon(false); return (icon == null ? 0 : icon.getIconWidth()) + 2; }

    static Extension create(Icon icon, String tooltip, Runnable action) {
      return new Extension() {
        @Override public Icon getIcon(boolean hovered) { return icon; }
        @Override public String getTooltip() { return tooltip; }
        @Override public Runnable getActionOnClick() { return action; }
      };
    }
  }
}
