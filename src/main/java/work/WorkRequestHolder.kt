package work

import bridge.dispatch.ChannelHolder

/** A work request together with the channel listener it reports to. */
class WorkRequestHolder(@JvmField val listener: ChannelHolder)
