// Stand-in for the IDE platform's DefaultCompactActionGroup (a group that hides its disabled children).
package com.intellij.openapi.actionSystem;

/**
 * Hides nothing here, unlike the platform class.
 */
public class DefaultCompactActionGroup extends DefaultActionGroup {
  public DefaultCompactActionGroup() {}
  public DefaultCompactActionGroup(AnAction... actions) { super(actions); }
}
