// Stand-in for the IDE platform's console link to a URL: following it opens the browser (the host's BrowserUtil).
package com.intellij.execution.filters;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.project.Project;

public class BrowserHyperlinkInfo implements HyperlinkInfo {
  private final String url;

  public BrowserHyperlinkInfo(String url) { this.url = url; }

  @Override public void navigate(Project project) { BrowserUtil.browse(url); }
}
