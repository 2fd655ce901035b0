package store.monych.moonship.data

/** One country with its nodes. */
data class Country(
    val name: String,
    val flag: String,
    /** Country code of the nodes. */
    val iso: String,
    val nodes: List<Node>,
)
