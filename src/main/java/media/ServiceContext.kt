package media

/** The media context a player service task runs in. */
class ServiceContext
