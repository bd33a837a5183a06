package fleet.api

class ProtocolPath(val unquoted: String) {
  fun joinToString(): String = unquoted
}

class FileAddress(val path: ProtocolPath)

class Pty(val cols: Int, val rows: Int)

enum class Os { Linux, Mac, Windows }

val Os.separator: String
  get() = if (this == Os.Windows) "\\" else "/"

fun isMacos(os: Os): Boolean = os == Os.Mac

// A process killed by signal N exits with 128 + N, as the JVM reports it.
@JvmInline
value class ExitStatus(internal val code: Int)

val ExitStatus.exitCode: Int
  get() = code
