// Stand-in for the host's watcher of a machine's folders in the file chooser; the console host watches nothing.
package com.intellij.platform.eel.impl.fileChooser

import com.intellij.openapi.fileChooser.universal.FileWatcherAdapter

class EelFileWatcherAdapter : FileWatcherAdapter
