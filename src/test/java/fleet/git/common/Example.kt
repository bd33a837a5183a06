/*
 * Runs a git command on the local host from the command line.
 */
package fleet.git.common

import fleet.api.Os
import fleet.api.ProtocolPath
import fleet.api.exec.ExecApi
import fleet.api.exitCode
import fleet.common.topology.Host
import kotlinx.coroutines.runBlocking

// Prints git's version, then runs `git <args>` in the current directory.
fun main(args: Array<String>) = runBlocking {
  // Matches os.name by prefix: "Mac OS X" gives Mac, "Windows 11" gives Windows, and anything
  // unmatched gives Linux.
  val os = Os.entries.firstOrNull { System.getProperty("os.name").startsWith(it.name) } ?: Os.Linux
  val git = GitBinary(Host("local", os, ExecApi()), ProtocolPath("git"))
  println(git.version().getOrThrow())
  // With no arguments, first() throws.
  val output = git.exec(args.first(), args.drop(1))
  print(output.combinedOutput())
  println("exit code: ${output.exitStatus.exitCode}")
}
