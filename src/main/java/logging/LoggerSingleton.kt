package logging

import java.util.logging.Logger

// The one logger the app's components share.
object LoggerSingleton {
    private val logger: Logger by lazy { Logger.getLogger("app") }

    fun get(): Logger = logger
}
