// Stand-in for the IDE platform's ApplicationManager: holds the console host's application.
package com.intellij.openapi.application;

public final class ApplicationManager {
  private static volatile Application application;

  private ApplicationManager() {}

  public static Application getApplication() {
    Application app = application;
    // Throws when no application is set, where the platform's getApplication returns null.
    if (app == null) throw new IllegalStateException("No application: the console host has not started");
    return app;
  }

  public static void setApplication(Application app) { application = app; }
}
