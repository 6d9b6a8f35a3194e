// Stand-in for the IDE platform's scratch root types: a named folder of scratch files; the types are extensions.
package com.intellij.ide.scratch

import com.intellij.openapi.extensions.ExtensionPointName

abstract class RootType protected constructor(val id: String, val displayName: String?) {
  companion object {
    private val ROOT_EP = ExtensionPointName<RootType>("com.intellij.scratch.rootType")

    @JvmStatic
    fun <T : RootType> findByClass(aClass: Class<T>): T = ROOT_EP.extensionList.filterIsInstance(aClass).first()
  }
}
