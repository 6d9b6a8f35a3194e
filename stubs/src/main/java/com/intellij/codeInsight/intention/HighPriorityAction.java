// Stand-in for the IDE platform's HighPriorityAction: marks an intention listed first.
package com.intellij.codeInsight.intention;

public interface HighPriorityAction {
}
