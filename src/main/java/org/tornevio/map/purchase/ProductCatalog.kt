package org.tornevio.map.purchase

import org.tornevio.map.BillingInfoProvider
import org.tornevio.map.model.MapPackage

/** The packages of the last `list_maps` answer, by package id. */
object ProductCatalog {
    val packagesById: MutableMap<Int, MapPackage> = mutableMapOf()
}

/** Asks the store, through [provider], who owns each of [skus]. */
fun getOwnershipSnapshot(provider: BillingInfoProvider, skus: List<String>): PlayOwnershipSnapshot =
    PlayOwnershipSnapshot(skus.associateWith { provider.ownershipOf(it) }, emptyMap())
