/*
 * Exercises GitBinary against the real git binary. Each instance creates a temporary directory and
 * runs git init there, so every test starts from an empty repository. The tests cover version
 * parsing, execution variants, stdin, terminal output, environment, signals, failure reports and
 * the macOS QoS setting.
 */
package fleet.git.common

import fleet.api.FileAddress
import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.Pty
import fleet.api.exec.ExecApi
import fleet.api.exitCode
import fleet.common.topology.Host
import fleet.git.common.GitCancellationToken.CancellationIntent
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.File
import java.nio.file.Files
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class GitBinaryTest {
  private val repo = Files.createTempDirectory("repo").toFile()
  private val worktree = FileAddress(ProtocolPath(repo.path))
  /**
   * Builds a GitBinary for any binary path; the defaults give a Linux host with id test.
   */
  private fun git(path: String, os: Os = Os.Linux, hostId: String = "test") = GitBinary(Host(hostId, os, ExecApi()), ProtocolPath(path))
  private val git = git("git")

  init {
    runBlocking { git.exec("init", listOf("-q"), worktree) }
  }

  @Test
  fun version() = runBlocking<Unit> {
    assertTrue(git.version().getOrThrow().matches(Regex("[0-9.]+")))
    // /bin/false exits 1, and /bin/echo prints no version, so each leads to one of the two
    // expected errors.
    assertContains(git("/bin/false").version().exceptionOrNull()!!.message!!, "failed with code 1")
    assertContains(git("/bin/echo").version().exceptionOrNull()!!.message!!, "failed to parse")
  }

  @Test
  fun exec() = runBlocking<Unit> {
    File(repo, "a").writeText("a")
    val status = git.exec("status", listOf("--short"), worktree)
    assertEquals("?? a\n" to 0, status.stdout to status.exitStatus.exitCode)
    // A missing branch makes git exit 1, and its message is expected on stderr.
    val failed = git.exec("checkout", listOf("nope"), worktree)
    assertEquals(1, failed.exitStatus.exitCode)
    assertContains(failed.stderr, "'nope' did not match")
  }

  @Test
  fun execWithPaths() = runBlocking<Unit> {
    listOf("a", "-b", "c").forEach { File(repo, it).writeText(it) }
    val (a, b) = listOf("a", "-b").map(::ProtocolPath)
    git.execWithPaths(worktree, "add", emptyList(), listOf(a), GitCancellationToken())
    // The dash-led name must be staged with useStdin both on and off; status lists "-b" before "a"
    // because '-' is 0x2D and 'a' is 0x61.
    git.execWithPaths(worktree, "add", emptyList(), listOf(b), GitCancellationToken(), useStdin = false)
    assertEquals("A  -b\nA  a\n?? c\n", git.exec("status", listOf("--short"), worktree).stdout)
  }

  @Test
  fun execWithStdin() = runBlocking<Unit> {
    // The emoji's two UTF-16 units straddle the 512-character chunk boundary.
    val message = "x".repeat(511) + "\uD83D\uDE00" + (1..300).joinToString(" ")
    File(repo, "m").writeText(message)
    // The file's hash is the reference, so stdin must deliver exactly the same bytes, surrogate
    // pair included.
    val expected = git.exec("hash-object", listOf("m"), worktree).stdout
    assertEquals(expected, git.execWithStdin(worktree, "hash-object", listOf("--stdin"), message, GitCancellationToken()).stdout)
    // Empty stdin plus a config map; git config is expected to read the mapped value.
    val config = git.execWithStdin(worktree, "config", listOf("x.y"), "", GitCancellationToken(), mapOf("x.y" to "z"))
    assertEquals("z\n", config.stdout)
  }

  @Test
  fun execWithPostprocAndPty() = runBlocking<Unit> {
    File(repo, "a").writeText("a")
    // The postprocessor's return value becomes exec's result; stdout is empty here, so the list is
    // the stderr line, then exit code 1.
    val text = git.exec("checkout", listOf("nope"), worktree) { stdout, stderr, process ->
      stdout.toList() + stderr.toList() + process.awaitExit().exitCode
    }
    assertEquals(listOf("error: pathspec 'nope' did not match any file(s) known to git\n", 1), text)
    // Under a pseudo-terminal, git's newline arrives as \r\n.
    val tty = git.exec("status", listOf("--short"), worktree, pty = Pty(80, 24)) { stdout, _, _ -> stdout.toList().joinToString("") }
    // The shell that script starts may warn first, e.g. of a missing locale.
    assertTrue(tty.endsWith("?? a\r\n"), tty)
    // "é" straddles the 8192-byte reads of git's output.
    File(repo, "u").writeText("a".repeat(8191) + "é")
    git.exec("add", listOf("u"), worktree)
    // 8191 one-byte a's plus the two-byte é make 8193 bytes, so the first 8192-byte read ends
    // inside é; the flow must still yield it whole.
    assertEquals("a".repeat(8191) + "é", git.exec("show", listOf(":u"), worktree) { stdout, _, _ -> stdout.toList().joinToString("") })
  }

  @Test
  fun execRawWithEnv() = runBlocking<Unit> {
    // The alias makes git run env, so stdout lists the child's environment; LANGUAGE is expected
    // to be empty even though it is not passed.
    val output = git.execRaw("e", emptyList(), null, mapOf("alias.e" to "!env"), env = mapOf("LC_ALL" to "C", "X" to "y")) { _, stdout, stderr, process ->
      collectOutput("e", stdout, stderr, process)
    }
    assertTrue(output.stdout.lines().containsAll(listOf("LC_ALL=C", "X=y", "LANGUAGE=")), output.stdout)
  }

  @Test
  fun cancellation() = runBlocking<Unit> {
    // Exit codes are 128 plus the signal: 15 for terminate gives 143, and 9 for kill gives 137.
    // hash-object --stdin keeps waiting while its input is open.
    for ((intent, code) in listOf(CancellationIntent.TERMINATE to 143, CancellationIntent.KILL to 137)) {
      val token = GitCancellationToken()
      val run = async { git.exec("hash-object", listOf("--stdin"), worktree, token) }
      token.signal.complete(intent)
      assertEquals(code, withTimeout(10_000) { run.await() }.exitStatus.exitCode)
    }
  }

  @Test
  fun failedStartIsReportedAndTimed() = runBlocking<Unit> {
    val records = mutableListOf<String>()
    // Captures the reports logger to check that the timing line is written even when git cannot
    // start.
    Logger.getLogger("fleet.reports").addHandler(object : Handler() {
      override fun publish(record: LogRecord) { records += record.message }
      override fun flush() {}
      override fun close() {}
    })
    assertFailsWith<GitExecutionException> { git("/no/git").exec("status", emptyList()) }
    assertTrue(records.any { it.startsWith("git.commandExecTimeMs status ") }, "$records")
  }

  @Test
  fun qosOnMacos() = runBlocking<Unit> {
    val mac = git("git", Os.Mac, "mac")
    System.setProperty("mac.git.qosEnabled", "true")
    // With QoS enabled on a Mac host, the failure is expected to name /usr/sbin/taskpolicy; with
    // it disabled, plain git runs.
    assertContains(assertFailsWith<GitExecutionException> { mac.version() }.message!!, "/usr/sbin/taskpolicy")
    System.setProperty("mac.git.qosEnabled", "false")
    assertTrue(mac.version().isSuccess)
  }
}
