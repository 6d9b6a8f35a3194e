// Stand-in for the IDE platform's TextAttributes: colours and effects of drawn text.
package com.intellij.openapi.editor.markup;

import java.awt.Color;
import java.util.Map;

public class TextAttributes implements Cloneable {
  private Color foregroundColor;
  private Color backgroundColor;
  private Color effectColor;
  private EffectType effectType;
  private Map<EffectType, Color> additionalEffects = Map.of();
  private int fontType;

  public TextAttributes() {}

  public TextAttributes(Color foregroundColor, Color backgroundColor, Color effectColor, EffectType effectType, int fontType) {
    this.foregroundColor = foregroundColor;
    this.backgroundColor = backgroundColor;
    this.effectColor = effectColor;
    this.effectType = effectType;
    this.fontType = fontType;
  }

  public int getFontType() { return fontType; }

  public Color getForegroundColor() { return foregroundColor; }
  public void setForegroundColor(Color c) { foregroundColor = c; }
  public Color getBackgroundColor() { return backgroundColor; }
  public void setBackgroundColor(Color c) { backgroundColor = c; }
  public Color getEffectColor() { return effectColor; }
  public void setEffectColor(Color c) { effectColor = c; }
  public EffectType getEffectType() { return effectType; }
  public void setEffectType(EffectType t) { effectType = t; }
  public Map<EffectType, Color> getAdditionalEffects() { return additionalEffects; }
  public void setAdditionalEffects(Map<EffectType, Color> effects) { additionalEffects = effects; }

  @Override public TextAttributes clone() {
    try { return (TextAttributes)super.clone(); }
    catch (CloneNotSupportedException e) { throw new AssertionError(e); }
  }
}
