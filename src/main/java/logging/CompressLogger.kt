package logging

/** Whether image compression prints its failures. */
object CompressLogger {
    @Volatile @JvmField var showLog: Boolean = false
}
