// Stand-in for the IDE platform's text field with completion and a browse button.
package com.intellij.ui;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;

public class TextFieldWithAutoCompletionWithBrowseButton extends TextFieldWithBrowseButton {
}
