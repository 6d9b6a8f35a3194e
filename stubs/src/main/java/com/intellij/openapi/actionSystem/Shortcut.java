// Stand-in for the IDE platform's keyboard or mouse shortcut.
package com.intellij.openapi.actionSystem;

public abstract class Shortcut {
}
