// Stand-in for the host's IjentMachine: a machine reached through the remote exec agent, with its session once deployed.
package com.intellij.platform.ijent

import com.intellij.platform.eel.EelMachine

interface IjentMachine : EelMachine {
  val cachedIjentSession: IjentSession?
}
