// Stand-in for the IDE platform's path macro names.
package org.jetbrains.jps.model.serialization;

public class PathMacroUtil {
  public static final String PROJECT_DIR_MACRO_NAME = "PROJECT_DIR";
  public static final String USER_HOME_NAME = "USER_HOME";

  public static String getUserHomePath() { return System.getProperty("user.home"); }
}
