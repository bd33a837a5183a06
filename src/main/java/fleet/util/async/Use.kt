/*
 * Scoped helpers that run a block and clean up afterwards, even when it throws or is cancelled.
 */
package fleet.util.async

import fleet.api.exec.Process
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

suspend fun <T> Process.use(block: suspend CoroutineScope.(Process) -> T): T = coroutineScope {
  try {
    block(this, this@use)
  }
  finally {
    // Stdin is closed before the kill so that its writer coroutine ends.
    this@use.stdin.close()
    this@use.kill()
  }
}

suspend fun <T> Job.use(block: suspend CoroutineScope.(Job) -> T): T = coroutineScope {
  try {
    block(this, this@use)
  }
  finally {
    this@use.cancel()
  }
}
