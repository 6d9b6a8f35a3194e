// Stand-in for the host's eel API: archive operations of a machine.
package com.intellij.platform.eel

interface EelArchiveApi
