package source

/** Identifies one connection of a media source. */
class ConnectionKey
