package host

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertTrue

class ConsoleHostTest {
  @Test
  fun `host starts on plugin xml and answers its commands`() {
    val dir = Files.createTempDirectory("host")
    val buffer = ByteArrayOutputStream()
    val host = ConsoleHost(dir, dir.resolve("config"), PrintStream(buffer, true), unitTestMode = true)
    try {
      host.run("registered\nfailures\nnope\nquit\n".reader().buffered())
    }
    finally {
      if (!host.project.isDisposed) host.dispose()
    }
    val text = buffer.toString()
    assertTrue("Docker (Docker) started on project" in text, text)
    assertTrue("Unknown command 'nope'" in text, text)
    assertTrue(host.failures.isEmpty(), host.failures.joinToString("\n"))
  }
}
