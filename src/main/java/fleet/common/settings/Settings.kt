package fleet.common.settings

class HostSetting<T>(val name: String, val default: T, val parse: (String) -> T)

// A host's value is the system property "<hostId>.<name>", e.g. -Dlocal.git.qosEnabled=false.
fun <T> queryHostSettings(hostId: String, key: HostSetting<T>): T =
  System.getProperty("$hostId.${key.name}")?.let(key.parse) ?: key.default
