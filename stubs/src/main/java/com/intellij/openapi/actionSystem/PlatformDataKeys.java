// Stand-in for the IDE platform's data keys (the core ones plus the rest the project asks for).
package com.intellij.openapi.actionSystem;

public class PlatformDataKeys extends PlatformCoreDataKeys {
}
