package flow

import com.google.firebase.remoteconfig.ConfigUpdate
import kotlinx.coroutines.channels.Channel

/** The config-updates flow's channel: each update sent is kept, in order, for its collector. */
class RemoteConfigHolder {
    @JvmField val updates = Channel<ConfigUpdate>(Channel.UNLIMITED)

    fun send(update: ConfigUpdate) {
        updates.trySend(update)
    }
}
