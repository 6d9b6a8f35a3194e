// Stand-in for the IDE platform's tab set: contents in order, one of them selected; the console host prints the
// name of a tab when it is selected.
package com.intellij.ui.content;

import host.ConsoleIO;
import java.util.ArrayList;
import java.util.List;

public class ContentManager {
  private static final java.util.Map<javax.swing.JComponent, ContentManager> OWNERS = new java.util.WeakHashMap<>();
  private final List<Content> contents = new ArrayList<>();

  /** The tab set that holds a content with this component (the console host selects a tab by its name). */
  public static ContentManager ofComponent(javax.swing.JComponent component) { return OWNERS.get(component); }
  private final List<ContentManagerListener> listeners = new ArrayList<>();
  private Content selected;

  public void addContentManagerListener(ContentManagerListener listener) { listeners.add(listener); }

  public ContentFactory getFactory() { return ContentFactory.getInstance(); }

  public void addContent(Content content) { OWNERS.put(content.getComponent(), this); contents.add(content); if (selected == null) select(content); }

  public void addContent(Content content, int index) { OWNERS.put(content.getComponent(), this); contents.add(Math.max(0, Math.min(index, contents.size())), content); if (selected == null) select(content); }

  /**
   * dispose is ignored and no other content gets selected, unlike the platform, which selects
   * another tab after removing the selected one.
   */
  public boolean removeContent(Content content, boolean dispose) {
    if (selected == content) selected = null;
    return contents.remove(content);
  }

  public Content[] getContents() { return contents.toArray(new Content[0]); }

  public int getContentCount() { return contents.size(); }

  public Content getSelectedContent() { return selected; }

  public boolean isSelected(Content content) { return selected == content; }

  /** Selects the content; listeners are told (not for the first content, selected as it is added). */
  public void setSelectedContent(Content content) {
    if (selected == content) return;
    select(content);
    if (content != null) listeners.forEach(l -> l.selectionChanged(content));
  }

  private void select(Content content) {
    selected = content;
    if (content != null) ConsoleIO.INSTANCE.getOut().println("[tab] " + content.getDisplayName());
    if (content != null) host.TabText.print(content.getComponent());
  }
}
