package bridge.dispatch

/**
 * A listener that a work request holds for its channel. ServiceHolder is the kind that the
 * dispatch kinds 0 and 1 send to.
 */
interface ChannelHolder
