/*
 * Checks where ProductionIjentExecFileProvider looks for the agent binary, steering it through the
 * ijent.provided.at system property. One test points it at the project's stubs/ijent folder and
 * expects the Linux binary for the local CPU. The other points it at an empty temporary folder and
 * expects IjentMissingBinary, with a message saying the binary isn't installed.
 */
package com.intellij.platform.ijent.bundledBinaries

import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.ijent.IjentMissingBinary
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isExecutable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ProductionIjentExecFileProviderTest {
  /**
   * Sets the property only for the block and clears it in finally, even on failure, so later tests
   * see no leftover folder.
   */
  private fun <T> providedAt(dir: Path, block: () -> T): T {
    System.setProperty("ijent.provided.at", dir.toString())
    try {
      return block()
    }
    finally {
      System.clearProperty("ijent.provided.at")
    }
  }

  // J3: the provider finds the agent in the folder named by -Dijent.provided.at.
  @Test
  fun `finds the agent binary for the local platform`() {
    val dir = Path.of(System.getProperty("project.root"), "stubs", "ijent")
    val binary = providedAt(dir) { runBlocking { ProductionIjentExecFileProvider().getIjentBinary(LocalEelDescriptor.platform) } }
    // ARM_64 maps to the aarch64 suffix, and every other arch maps to x86_64.
    assertEquals(dir.resolve("ijent-linux-" + if (LocalEelDescriptor.platform.arch == EelPlatform.Arch.ARM_64) "aarch64" else "x86_64"), binary)
    assertTrue(binary.isExecutable())
  }

  @Test
  fun `missing binary is reported when no folder has it and no plug-in hosts it`() {
    val empty = Files.createTempDirectory("no-ijent")
    try {
      val e = assertFailsWith<IjentMissingBinary> {
        providedAt(empty) { runBlocking { ProductionIjentExecFileProvider().getIjentBinary(EelPlatform.Linux(EelPlatform.Arch.X86_64)) } }
      }
      assertTrue("isn't installed" in e.message!!, e.message)
    }
    finally {
      Files.delete(empty)
    }
  }
}
