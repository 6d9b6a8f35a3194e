// Stand-in for the IDE platform's TreeStructureProvider: a plug-in's change to a tree's children (none here).
package com.intellij.ide.projectView

/**
 * No methods here; the platform's interface has modify for changing children.
 */
interface TreeStructureProvider
