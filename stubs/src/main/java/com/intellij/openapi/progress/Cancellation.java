// Stand-in for the IDE platform's cancellation sections (cancellation is not checked inside one; here nothing is
// cancelled from outside a section either).
package com.intellij.openapi.progress;

import com.intellij.openapi.application.AccessToken;

public final class Cancellation {
  public static AccessToken withNonCancelableSection() { return AccessToken.EMPTY_ACCESS_TOKEN; }
}
