// Stand-in for the IDE platform's tab set: contents in order, one of them selected; the console host prints the
// name of a tab when it is selected.
package com.intellij.ui.content;

import host.ConsoleIO;
import java.util.ArrayList;
import java.util.List;

public class ContentManager {
  private final List<Content> contents = new ArrayList<>();
  private Content selected;

  public ContentFactory getFactory() { return ContentFactory.getInstance(); }

  public void addContent(Content content) { contents.add(content); if (selected == null) setSelectedContent(content); }

  public void addContent(Content content, int index) { contents.add(Math.max(0, Math.min(index, contents.size())), content); if (selected == null) setSelectedContent(content); }

  public boolean removeContent(Content content, boolean dispose) {
    if (selected == content) selected = null;
    return contents.remove(content);
  }

  public Content[] getContents() { return contents.toArray(new Content[0]); }

  public int getContentCount() { return contents.size(); }

  public Content getSelectedContent() { return selected; }

  public boolean isSelected(Content content) { return selected == content; }

  public void setSelectedContent(Content content) {
    if (selected == content) return;
    selected = content;
    if (content != null) ConsoleIO.INSTANCE.getOut().println("[tab] " + content.getDisplayName());
    if (content != null) host.TabText.print(content.getComponent());
  }
}
