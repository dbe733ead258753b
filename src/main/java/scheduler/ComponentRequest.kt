package scheduler

/** A request to run a component; stopReason is set when it is stopped. */
class ComponentRequest {
    @Volatile @JvmField var stopReason: Int? = null
}
