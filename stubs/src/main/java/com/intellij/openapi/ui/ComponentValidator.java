// Stand-in for the IDE platform's validator attached to a component (its messages shown beside the component).
package com.intellij.openapi.ui;

public class ComponentValidator {
}
