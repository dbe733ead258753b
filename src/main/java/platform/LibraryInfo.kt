package platform

/** The version of this library. */
object LibraryInfo {
    @JvmField val version: String = "1.0.0"
}
