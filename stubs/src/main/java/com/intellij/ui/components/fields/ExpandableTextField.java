// Stand-in for the IDE platform's expandable text field: one line that expands into an editor of several lines
// (parsed from and joined into the line); on the console it is typed as one line.
package com.intellij.ui.components.fields;

import java.util.List;
import java.util.function.Function;

public class ExpandableTextField extends ExtendableTextField {
  private final Function<? super String, ? extends List<String>> parser;
  private final Function<? super List<String>, String> joiner;

  public ExpandableTextField() { this(text -> List.of(text.split("\n")), lines -> String.join("\n", lines)); }

  public ExpandableTextField(Function<? super String, ? extends List<String>> parser, Function<? super List<String>, String> joiner) {
    // There is no popup editor, so parser and joiner are only stored.
    this.parser = parser;
    this.joiner = joiner;
  }
}
