/*
 * Declares the git host setting, on by default and accepting only "true" or "false", and the git
 * timing report.
 */
package fleet.git.common

import fleet.common.Report
import fleet.common.settings.HostSetting

object GitSettings {
  val qosEnabled = HostSetting("git.qosEnabled", true, String::toBooleanStrict)
}

object GitReports {
  val commandExecTimeMs = Report("git.commandExecTimeMs")
}
