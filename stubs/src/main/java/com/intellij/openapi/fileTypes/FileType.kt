// Stand-in for the IDE platform's file type, under its own package name.
package com.intellij.openapi.fileTypes

typealias FileType = com.intellij.openapi.vfs.FileType
