// Stand-in for the IDE platform's product checks: the console host is no particular product.
package com.intellij.util;

public class PlatformUtils {
  public static boolean isIdeaCommunity() { return Boolean.getBoolean("host.idea.community"); }
  public static boolean isIdeaUltimate() { return Boolean.getBoolean("host.idea.ultimate"); }
  public static boolean isIntelliJ() { return isIdeaCommunity() || isIdeaUltimate(); }
  /**
   * Fixed false in this stub; the platform answers by the running product.
   */
  public static boolean isRustRover() { return false; }
  public static boolean isGateway() { return false; }
  public static boolean isRider() { return false; }
}
