/*
 * Carries one cancellation request; the deferred completes once, so the first intent wins.
 */
package fleet.git.common

import kotlinx.coroutines.CompletableDeferred

class GitCancellationToken {
  enum class CancellationIntent { TERMINATE, KILL }

  val signal = CompletableDeferred<CancellationIntent>()
}
