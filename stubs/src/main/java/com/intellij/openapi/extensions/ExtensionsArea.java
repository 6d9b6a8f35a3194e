// Stand-in for the IDE platform's extension registry; the console host fills it from plugin.xml.
package com.intellij.openapi.extensions;

import com.intellij.openapi.Disposable;
import java.util.List;
import java.util.Map;

public interface ExtensionsArea {
  <T> List<T> getExtensions(String name);
  /** The raw attributes of each extension element under this extension point, for bean-style points. */
  List<Map<String, String>> getElements(String name);
  <T> void registerExtension(String name, T extension, Disposable parentDisposable);
  default void addChangeListener(String name, Runnable listener, Disposable parentDisposable) {}
}
