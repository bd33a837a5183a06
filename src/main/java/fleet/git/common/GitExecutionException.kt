/*
 * Reports a failure to start git, keeping the launcher error's message as its own.
 */
package fleet.git.common

import fleet.api.exec.ExecApiException

class GitExecutionException(e: ExecApiException) : Exception(e.message, e)
