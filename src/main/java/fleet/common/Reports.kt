/*
 * Writes named metrics as "name key value" lines at INFO level.
 */
package fleet.common

import java.util.logging.Logger

class Report(val name: String)

private val reports = Logger.getLogger("fleet.reports")

fun log(report: Report, key: String, value: Long) {
  reports.info("${report.name} $key $value")
}
