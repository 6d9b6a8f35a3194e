// Stand-in for the IDE platform's Language: a language known by its id; only the languages created here are known.
package com.intellij.lang;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Language {
  private static final Map<String, Language> REGISTERED = new ConcurrentHashMap<>();
  private final String myId;

  protected Language(String id) {
    myId = id;
    // A duplicate id silently keeps the first language; the platform throws.
    REGISTERED.putIfAbsent(id, this);
  }

  public String getID() { return myId; }

  public static Language findLanguageByID(String id) { return id == null ? null : REGISTERED.get(id); }
}
