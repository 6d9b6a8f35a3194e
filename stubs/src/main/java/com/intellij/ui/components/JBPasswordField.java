// Stand-in for the IDE platform's password field: a plain Swing password field.
package com.intellij.ui.components;

import javax.swing.JPasswordField;

public class JBPasswordField extends JPasswordField {
}
