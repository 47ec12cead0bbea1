/*
 * Records ownership status and purchase tokens per product ID, plus a verified flag that defaults
 * to true.
 */
package org.tornevio.map.purchase

data class PlayOwnershipSnapshot(
    val statusByProductId: Map<String, PlayOwnershipStatus>,
    val purchaseTokensByProductId: Map<String, String>,
    val isVerified: Boolean = true,
) {
    /**
     * Null, blank or unlisted IDs fall back to NOT_OWNED.
     */
    fun statusFor(productId: String?): PlayOwnershipStatus {
        if (productId.isNullOrBlank()) return PlayOwnershipStatus.NOT_OWNED
        return statusByProductId[productId] ?: PlayOwnershipStatus.NOT_OWNED
    }
}
