// Stand-in for the host's eel API: the machine behind a descriptor.
package com.intellij.platform.eel

interface EelMachine
