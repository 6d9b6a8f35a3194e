// Stand-in for the IDE platform's Services view API: a descriptor of a plain name and icon.
package com.intellij.execution.services

import com.intellij.ide.projectView.PresentationData
import javax.swing.Icon

open class SimpleServiceViewDescriptor(private val name: String, private val icon: Icon?) : ServiceViewDescriptor {
  override fun getPresentation(): PresentationData = PresentationData(name, null, icon, null)
}
