// Stand-in for the IDE platform's file template: a named text with an extension.
package com.intellij.ide.fileTemplates

class FileTemplate(val name: String, val extension: String, val text: String)
