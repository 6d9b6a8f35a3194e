// Stand-in for the IDE platform's action Presentation: text, description, icon, enabled and visible flags.
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataHolderBase;
import java.util.function.Supplier;
import javax.swing.Icon;

public final class Presentation extends UserDataHolderBase {
  public static final Supplier<String> NULL_STRING = () -> null;

  private Supplier<String> text = () -> null;
  private String description;
  private Icon icon;
  private boolean enabled = true;
  private boolean visible = true;
  private boolean multiChoice;
  private boolean popupGroup;
  private boolean performGroup;
  private boolean hideGroupIfEmpty;
  private boolean disableGroupIfEmpty = true;

  public Presentation() {}
  public Presentation(String text) { setText(text); }

  public String getText() { return text.get(); }
  public String getText(boolean withMnemonic) { return getText(); }
  /**
   * Stores the text as given, unlike the platform, whose setText reads a mnemonic mark such as an
   * underscore and leaves it out of getText.
   */
  public void setText(String value) { text = () -> value; }
  public void setText(String value, boolean mayContainMnemonic) { setText(value); }
  public void setText(Supplier<String> value) { text = value == null ? () -> null : value; }
  public void setTextWithMnemonic(Supplier<String> value) { setText(value); }
  public String getDescription() { return description; }
  public void setDescription(String value) { description = value; }
  /**
   * Reads the supplier once here, whereas the platform keeps it and asks it again on each
   * getDescription.
   */
  public void setDescription(Supplier<String> value) { description = value == null ? null : value.get(); }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon value) { icon = value; }
  /**
   * These three discard the icon in this stub, while the platform keeps each for the disabled,
   * selected and hovered states.
   */
  public void setDisabledIcon(Icon value) {}
  public void setSelectedIcon(Icon value) {}
  public void setHoveredIcon(Icon value) {}
  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean value) { enabled = value; }
  public boolean isVisible() { return visible; }
  public void setVisible(boolean value) { visible = value; }
  public boolean isEnabledAndVisible() { return enabled && visible; }
  public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }
  public boolean isMultiChoice() { return multiChoice; }
  public void setMultiChoice(boolean value) { multiChoice = value; }
  public boolean isPopupGroup() { return popupGroup; }
  public void setPopupGroup(boolean value) { popupGroup = value; }
  public boolean isPerformGroup() { return performGroup; }
  public void setPerformGroup(boolean value) { performGroup = value; }
  public boolean isHideGroupIfEmpty() { return hideGroupIfEmpty; }
  public void setHideGroupIfEmpty(boolean value) { hideGroupIfEmpty = value; }
  public boolean isDisableGroupIfEmpty() { return disableGroupIfEmpty; }
  public void setDisableGroupIfEmpty(boolean value) { disableGroupIfEmpty = value; }
  public <T> void putClientProperty(Key<T> key, T value) { putUserData(key, value); }
  public <T> T getClientProperty(Key<T> key) { return getUserData(key); }
  public void setKeepPopupOnPerform(Object value) {}

  public void copyFrom(Presentation other) {
    text = other.text; description = other.description; icon = other.icon;
    enabled = other.enabled; visible = other.visible; multiChoice = other.multiChoice;
    popupGroup = other.popupGroup; performGroup = other.performGroup;
  }

  public Presentation clone() {
    Presentation copy = new Presentation();
    copy.copyFrom(this);
    return copy;
  }
}
