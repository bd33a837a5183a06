/*
 * Wraps java.util.logging with lazy messages: each lambda runs only if its level, FINE or WARNING,
 * is enabled.
 */
package fleet.util.logging

import java.util.logging.Logger
import kotlin.reflect.KClass

class KLogger(private val logger: Logger) {
  fun debug(message: () -> String) = logger.fine(message)

  fun warn(message: () -> String) = logger.warning(message)
}

object KLoggers {
  fun logger(type: KClass<*>) = KLogger(Logger.getLogger(type.java.name))
}
