package org.tornevio.map

import org.tornevio.map.purchase.PlayOwnershipStatus

/**
 * Stand-in for Play Billing, which is not part of this build: it knows no prices and answers
 * NOT_OWNED for every product. Only a test's own code may add to [ownedForTests].
 */
class BillingInfoProvider {
    fun ownershipOf(productId: String): PlayOwnershipStatus =
        if (productId in ownedForTests) PlayOwnershipStatus.OWNED else PlayOwnershipStatus.NOT_OWNED

    companion object {
        val ownedForTests: MutableSet<String> = mutableSetOf()
    }
}
