package store.monych.moonship.data

fun groupCountries(nodes: List<Node>): List<Country> =
    nodes.groupBy { it.country }.map { (name, ns) -> Country(name, ns.first().flag, ns.first().iso, ns) }
