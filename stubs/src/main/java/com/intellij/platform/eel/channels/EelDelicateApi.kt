// Stand-in for the host's eel API: marks calls that need care.
package com.intellij.platform.eel.channels

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class EelDelicateApi
