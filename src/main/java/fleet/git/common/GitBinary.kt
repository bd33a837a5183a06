/*
 * Runs the git executable on a host and returns its output as text or as typed results. Every
 * public call reaches execRaw, which builds the command line, may wrap it in macOS taskpolicy,
 * starts the process and hands the stdin, stdout and stderr channels and the process to a
 * caller-supplied postproc. A coroutine started next to postproc waits on the cancellation token
 * and terminates or kills the process. The string-based overloads turn raw byte channels into text
 * with decodeToStrings, and execWithStdin writes its input to stdin before collecting output. Run
 * time is logged after every run, including failed ones.
 */
package fleet.git.common

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.api.Pty
import fleet.api.exec.ExecApiException
import fleet.api.exec.Process
import fleet.api.exec.process
import fleet.api.exitCode
import fleet.api.separator
import fleet.api.isMacos
import fleet.common.log
import fleet.common.settings.queryHostSettings
import fleet.common.topology.Host
import fleet.rpc.core.Blob
import fleet.util.async.use
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.CodingErrorAction
import kotlin.time.TimeSource

class GitBinary(val host: Host, val gitPath: ProtocolPath) {
  val separator = host.os.separator

  /**
   * Group 1 holds the dotted number after "git version ", so "git version 2.39.2" yields "2.39.2".
   */
  private val VersionRegex = Regex("git version ((\\d+.)*\\d+)")

  companion object {
    val logger: KLogger = KLoggers.logger(GitBinary::class)
  }

  /**
   * The exit code is checked before the regex match, so a non-zero exit fails even if stdout
   * happens to match. If the process cannot be started, exec still throws GitExecutionException
   * instead of returning a Result.failure.
   */
  suspend fun version(): Result<String> {
    val output = exec("version", emptyList())
    val match = VersionRegex.find(output.stdout)
    return if (output.exitStatus.exitCode != 0) {
      Result.failure(Exception("`git version` failed with code ${output.exitStatus.exitCode}: ${output.combinedOutput()}"))
    }
    else if (match == null || match.groupValues.size < 2) {
      Result.failure(Exception("failed to parse git version from ${output.stdout}"))
    }
    else {
      Result.success(match.groupValues[1])
    }
  }

  /**
   * With stdin, the paths are sent one per line and git reads them through "--pathspec-from-file
   * -". Without stdin, they go on the command line after "--", so git never reads a path as an
   * option or a revision.
   */
  suspend fun execWithPaths(worktree: FileAddress, command: String, arguments: List<String>, paths: List<ProtocolPath>, cancellationToken: GitCancellationToken, useStdin: Boolean = true): GitOutput =
    if (useStdin) {
      execWithStdin(
        worktree = worktree,
        command = command,
        arguments = arguments + listOf("--pathspec-from-file", "-"),
        message = paths.joinToString("\n", transform = ProtocolPath::unquoted),
        cancellationToken = cancellationToken
      )
    }
    else {
      exec(command, arguments + "--" + paths.map { it.joinToString() }, worktree, cancellationToken)
    }

  suspend fun execWithStdin(worktree: FileAddress, command: String, arguments: List<String>, message: String, cancellationToken: GitCancellationToken, config: Map<String, String> = emptyMap()): GitOutput {
    return execRaw(command, arguments, worktree, config, cancellationToken) { stdin, stdout, stderr, process ->
      val chunkSize = 512
      // Write the message to stdin in chunks of at most 512 bytes; it is encoded whole first, so a
      // surrogate pair is never split in two.
      for (chunk in message.encodeToByteArray().asList().chunked(chunkSize)) {
        stdin.send(Blob(chunk.toByteArray()))
      }
      // Closing stdin signals end of input. Without it, git would keep waiting for more pathspecs
      // and collectOutput would never finish.
      stdin.close()
      collectOutput(command, stdout, stderr, process)
    }
  }

  /**
   * This overload is the same as execRaw except that stdout and stderr arrive as decoded string
   * flows. Stdin stays available, and the extra environment is always empty.
   */
  private suspend fun <T> exec(command: String,
                               arguments: List<String>,
                               workingDirectory: FileAddress?,
                               config: Map<String, String> = emptyMap(),
                               cancellationToken: GitCancellationToken = GitCancellationToken(),
                               pty: Pty? = null,
                               postproc: suspend (SendChannel<Blob>, Flow<String>, Flow<String>, Process) -> T): T =
    execRaw(command, arguments, workingDirectory, config, cancellationToken, mapOf(), pty) { stdin, stdout, stderr, process ->
      postproc(stdin,
               stdout.consumeAsFlow().decodeToStrings(),
               stderr.consumeAsFlow().decodeToStrings(),
               process)
    }

  /**
   * Config and extra environment are left empty and no pty is used. The whole output is gathered
   * into a GitOutput.
   */
  suspend fun exec(command: String,
                   arguments: List<String>,
                   worktree: FileAddress? = null,
                   cancellationToken: GitCancellationToken = GitCancellationToken()): GitOutput =
    execRaw(command, arguments, worktree, mapOf(), cancellationToken, mapOf(), null) { _, stdout, stderr, process ->
      collectOutput(command, stdout, stderr, process)
    }

  suspend fun <T> exec(command: String,
                       arguments: List<String>,
                       worktree: FileAddress?,
                       config: Map<String, String> = emptyMap(),
                       cancellationToken: GitCancellationToken = GitCancellationToken(),
                       pty: Pty? = null,
                       postproc: suspend (stdout: Flow<String>, stderr: Flow<String>, Process) -> T): T =
    exec(command, arguments, worktree, config, cancellationToken, pty) { _, stdout, stderr, process ->
      postproc(stdout, stderr, process)
    }

  suspend fun <T> execRaw(gitCommand: String,
                          arguments: List<String>,
                          workingDirectory: FileAddress?,
                          config: Map<String, String> = emptyMap(),
                          cancellationToken: GitCancellationToken = GitCancellationToken(),
                          env: Map<String, String> = emptyMap(),
                          pty: Pty? = null,
                          postproc: suspend (SendChannel<Blob>, ReceiveChannel<Blob>, ReceiveChannel<Blob>, Process) -> T): T {
    val defaultEnv =
      mapOf(
        // Fixed locale for git's output
        "LANGUAGE" to "",
        "LC_ALL" to "en_US.UTF-8"
      )
    // For worktree W, config {core.quotepath=false}, command "status" and arguments
    // ["--porcelain"], the list becomes: -C W --no-pager -c color.ui=false -c core.quotepath=false
    // status --porcelain. Global options must come before the subcommand.
    val gitArgs = buildList {
      if (workingDirectory != null) {
        add("-C")
        add(workingDirectory.path.joinToString())
      }
      add("--no-pager")
      add("-c")
      add("color.ui=false")
      for ((k, v) in config) {
        add("-c")
        add("$k=$v")
      }
      add(gitCommand)
      addAll(arguments)
    }
    // On macOS, optionally run git through taskpolicy with utility QoS
    val (command, args) =
      if (isMacos(host.os) && queryHostSettings(host.hostId, GitSettings.qosEnabled)) {
        // The git path becomes the first non-option argument to taskpolicy, so both the logs and
        // the process show taskpolicy as the binary.
        val taskPolicyArgs = buildList {
          add("-c")
          add("utility")
          add("-d")
          add("utility")
          add(gitPath.joinToString())
          addAll(gitArgs)
        }
        "/usr/sbin/taskpolicy" to taskPolicyArgs
      }
      else {
        gitPath.joinToString() to gitArgs
      }
    logger.debug { "Execute `${(listOf(command) + args).joinToString(" ")}`" }
    val timer = TimeSource.Monotonic.markNow()
    try {
      try {
        return process(
          api = host.exec,
          binary = command,
          args = arrayOf()
        ) {
          // In defaultEnv + env, keys from the caller's env override the fixed locale values.
          environment.mergedWith(defaultEnv + env)
          this.args = args
          this.pty = pty
        }.use { process ->
          launch {
            // The watcher runs alongside postproc, and the intent carried by the signal decides
            // between a polite terminate and a kill.
            when (cancellationToken.signal.await()) {
              GitCancellationToken.CancellationIntent.TERMINATE -> process.terminate()
              GitCancellationToken.CancellationIntent.KILL -> process.kill()
            }
          }.use {
            postproc(process.stdin, process.stdout, process.stderr, process)
          }
        }
      }
      catch (e: ExecApiException) {
        logger.warn { "Failed to execute `${(listOf(command) + args).joinToString(" ")}`: ${e.message}" }
        throw GitExecutionException(e)
      }
    }
    finally {
      val duration = timer.elapsedNow()
      // Duration is recorded per git subcommand in whole milliseconds, even when an exception is
      // on its way out.
      log(GitReports.commandExecTimeMs, gitCommand, duration.inWholeMilliseconds)
      logger.debug { "Executed `git $gitCommand` in $duration" }
    }
  }
}

// The bytes of a character cut off at the end of a chunk are kept for the next chunk, so it is
// decoded whole.
private fun Flow<Blob>.decodeToStrings(): Flow<String> = flow {
  // Invalid byte sequences become U+FFFD instead of throwing.
  val decoder = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
  var rest = ByteBuffer.allocate(0)
  collect { blob ->
    val input = ByteBuffer.allocate(rest.remaining() + blob.bytes.size).put(rest).put(blob.bytes).flip()
    // A UTF-8 byte never decodes to more than one char, so a buffer with one char per input byte
    // is enough.
    val output = CharBuffer.allocate(input.remaining())
    // Passing false for end of input leaves an incomplete trailing sequence unread. For example,
    // if "é" (C3 A9) is split after C3, that C3 stays in input.
    decoder.decode(input, output, false)
    // The buffer's position now sits after the decoded bytes, so its remaining bytes are exactly
    // the ones carried into the next blob.
    rest = input
    emit(output.flip().toString())
  }
  if (rest.hasRemaining()) {
    // The one-shot decode treats the input as finished, so a stream cut off mid-character ends
    // with a replacement character instead of losing those bytes.
    emit(decoder.decode(rest).toString())
  }
}
