/*
 * Describes a host by its id, operating system and process launcher.
 */
package fleet.common.topology

import fleet.api.Os
import fleet.api.exec.ExecApi

class Host(val hostId: String, val os: Os, val exec: ExecApi)
