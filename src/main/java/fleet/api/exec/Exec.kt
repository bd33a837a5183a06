/*
 * Starts external processes and exposes their standard streams as channels of byte chunks. A
 * ProcessSpec, usually built through process(), carries the binary, arguments, extra environment
 * and an optional terminal size. ExecApi.start turns the spec into an argv, wrapping it in script
 * when a size is given, and wraps the started JVM process. Process copies stdout and stderr into
 * channels on coroutines of its own, closing each at end of stream, and feeds stdin from a
 * channel.
 */
package fleet.api.exec

import fleet.api.ExitStatus
import fleet.api.Pty
import fleet.rpc.core.Blob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import java.io.IOException
import java.io.InputStream

class ExecApiException(message: String?, cause: Throwable) : Exception(message, cause)

class Environment {
  internal val variables = mutableMapOf<String, String>()

  fun mergedWith(overrides: Map<String, String>) {
    // Later keys win: a key already present is overwritten by the override.
    variables += overrides
  }
}

class ProcessSpec(val binary: String, var args: List<String>) {
  val environment = Environment()
  var pty: Pty? = null
}

fun process(api: ExecApi, binary: String, args: Array<String>, configure: ProcessSpec.() -> Unit): Process =
  api.start(ProcessSpec(binary, args.toList()).apply(configure))

class ExecApi {
  fun start(spec: ProcessSpec): Process {
    val command = listOf(spec.binary) + spec.args
    val pty = spec.pty
    val argv =
      if (pty == null) {
        command
      }
      else {
        // Each word is single-quoted for the shell, with any inner quote closed, escaped and
        // reopened: it's becomes 'it'\''s'.
        val quoted = command.joinToString(" ") { "'" + it.replace("'", "'\\''") + "'" }
        listOf("script", "-qefc", "stty cols ${pty.cols} rows ${pty.rows}; exec $quoted", "/dev/null")
      }
    val builder = ProcessBuilder(argv)
    // The builder starts from this JVM's environment, and these entries are added or replace
    // existing ones.
    builder.environment().putAll(spec.environment.variables)
    return try {
      Process(builder.start())
    }
    catch (e: IOException) {
      throw ExecApiException(e.message, e)
    }
  }
}

class Process(private val process: java.lang.Process) {
  /**
   * Must stay above the channel fields, which launch on this scope while they are being
   * initialized.
   */
  private val scope = CoroutineScope(Dispatchers.IO)
  val stdout: ReceiveChannel<Blob> = pump(process.inputStream)
  val stderr: ReceiveChannel<Blob> = pump(process.errorStream)
  val stdin: SendChannel<Blob> = Channel<Blob>(Channel.UNLIMITED).also { channel ->
    scope.launch {
      // Writing fails once the process has exited; what it did not read is dropped.
      runCatching {
        process.outputStream.use { out ->
          for (blob in channel) {
            out.write(blob.bytes)
            out.flush()
          }
        }
      }
    }
  }

  private fun pump(input: InputStream) = Channel<Blob>(Channel.UNLIMITED).also { channel ->
    scope.launch {
      val buffer = ByteArray(8192)
      val error = runCatching {
        input.use {
          while (true) {
            val n = it.read(buffer)
            if (n < 0) break
            // A copy, because the buffer is reused by the next read.
            channel.send(Blob(buffer.copyOf(n)))
          }
        }
      }.exceptionOrNull()
      // A null error closes the channel normally; otherwise readers iterating it get the read
      // failure.
      channel.close(error)
    }
  }

  // Signals go through the process handle: Process.destroy would also close the output streams
  // and lose what is still unread.
  fun terminate() {
    process.toHandle().destroy()
  }

  fun kill() {
    process.toHandle().destroyForcibly()
  }

  suspend fun awaitExit(): ExitStatus = ExitStatus(process.onExit().await().exitValue())
}
