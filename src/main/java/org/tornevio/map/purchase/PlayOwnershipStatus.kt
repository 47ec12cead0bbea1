/*
 * Play ownership of one product; only OWNED counts as bought.
 */
package org.tornevio.map.purchase

enum class PlayOwnershipStatus { OWNED, UNKNOWN, NOT_OWNED }
