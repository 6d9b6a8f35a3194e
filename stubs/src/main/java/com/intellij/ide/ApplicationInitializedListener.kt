// Stand-in for the IDE platform's listener run once the application is initialized.
package com.intellij.ide

interface ApplicationInitializedListener {
  suspend fun execute()
}
