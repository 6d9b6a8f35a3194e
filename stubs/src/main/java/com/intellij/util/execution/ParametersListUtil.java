// Stand-in for the IDE platform's command-line splitting: spaces separate, double quotes group, backslash escapes.
package com.intellij.util.execution;

import java.util.ArrayList;
import java.util.List;

public class ParametersListUtil {
  public static List<String> parse(String line) {
    List<String> result = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false, escaped = false, any = false;
    for (char c : line.toCharArray()) {
      if (escaped) { current.append(c); escaped = false; any = true; }
      else if (c == '\\') escaped = true;
      else if (c == '"') { inQuotes = !inQuotes; any = true; }
      else if (Character.isWhitespace(c) && !inQuotes) {
        if (any) { result.add(current.toString()); current.setLength(0); any = false; }
      }
      else { current.append(c); any = true; }
    }
    if (any) result.add(current.toString());
    return result;
  }

  public static String[] parseToArray(String line) { return parse(line).toArray(new String[0]); }

  public static String join(List<String> parameters) {
    List<String> quoted = new ArrayList<>();
    for (String p : parameters) quoted.add(p.isEmpty() || p.matches(".*[\\s\"].*") ? "\"" + p.replace("\"", "\\\"") + "\"" : p);
    return String.join(" ", quoted);
  }
}
