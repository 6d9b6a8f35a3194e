// Stand-in for the IDE platform's threading annotations (documentation only here).
package com.intellij.util.concurrency.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface RequiresEdt {
  boolean generateAssertion() default true;
}
