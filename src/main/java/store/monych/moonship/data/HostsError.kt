package store.monych.moonship.data

/** A signed host list of Mirrors that is refused; the message says why. */
class HostsError(message: String) : Exception(message)
