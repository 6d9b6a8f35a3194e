// Stand-in for the IDE platform's tree node presentation: text, icon, tooltip, location string and colored fragments.
package com.intellij.ide.projectView;

import java.util.ArrayList;
import java.util.List;
import javax.swing.Icon;

public class PresentationData {
  private String presentableText;
  private String locationString;
  private String tooltip;
  private Icon icon;
  private final List<String> coloredText = new ArrayList<>();

  public PresentationData() {}

  /**
   * attributesKey is ignored here, and addText drops its attributes; the platform keeps both for
   * coloring.
   */
  public PresentationData(String presentableText, String locationString, Icon icon, Object attributesKey) {
    this.presentableText = presentableText;
    this.locationString = locationString;
    this.icon = icon;
  }

  public String getPresentableText() { return presentableText; }
  public void setPresentableText(String value) { presentableText = value; }
  public String getLocationString() { return locationString; }
  public void setLocationString(String value) { locationString = value; }
  public String getTooltip() { return tooltip; }
  public void setTooltip(String value) { tooltip = value; }
  public Icon getIcon(boolean open) { return icon; }
  public Icon getIcon() { return icon; }
  public void setIcon(Icon value) { icon = value; }
  public void addText(String text, Object attributes) { coloredText.add(text); }
  public List<String> getColoredText() { return coloredText; }
  public void clearText() { coloredText.clear(); }

  /** The node as one line of text: the colored fragments or the presentable text, then the location string. */
  @Override
  public String toString() {
    String text = coloredText.isEmpty() ? String.valueOf(presentableText) : String.join("", coloredText);
    return locationString == null || locationString.isEmpty() ? text : text + "  " + locationString;
  }
}
