/*
 * Gathers a finished git process's output into two decoded strings plus its exit status.
 */
package fleet.git.common

import fleet.api.ExitStatus
import fleet.api.exec.Process
import fleet.rpc.core.Blob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.coroutineScope
import java.io.ByteArrayOutputStream

class GitOutput(val stdout: String, val stderr: String, val exitStatus: ExitStatus) {
  /**
   * Stdout then stderr, not interleaved in the order they were written.
   */
  fun combinedOutput(): String = stdout + stderr
}

suspend fun collectOutput(command: String, stdout: ReceiveChannel<Blob>, stderr: ReceiveChannel<Blob>, process: Process): GitOutput =
  coroutineScope {
    // Stderr drains concurrently while stdout is read here; the exit status is awaited only after
    // both channels close.
    val error = async { stderr.readText() }
    GitOutput(stdout.readText(), error.await(), process.awaitExit())
  }

// Decoded once at the end, so a character split between two chunks stays whole.
private suspend fun ReceiveChannel<Blob>.readText(): String {
  val bytes = ByteArrayOutputStream()
  for (blob in this) {
    bytes.write(blob.bytes)
  }
  return bytes.toString(Charsets.UTF_8)
}
