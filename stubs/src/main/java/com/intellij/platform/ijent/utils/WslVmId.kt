// Stand-in for the host's ijent helpers: the Hyper-V VM id of WSL, which exists only on Windows.
package com.intellij.platform.ijent.utils

import java.util.UUID

fun guessVmIdOfWsl(): UUID? = null
