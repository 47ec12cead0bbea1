/*
 * Wraps each of the four package info blocks in its own composable lambda that captures the
 * package, so each block can be rendered or recomposed on its own.
 */
package org.tornevio.map.ui.downloads

import androidx.compose.runtime.Composable
import org.tornevio.map.FlavorInfoCard
import org.tornevio.map.PackageHeader
import org.tornevio.map.PriceBlock
import org.tornevio.map.ProjectInfoBlock
import org.tornevio.map.model.MapPackage

fun FlavorInfoCardRecompose(mapPackage: MapPackage): @Composable () -> Unit = {
    FlavorInfoCard(mapPackage)
}

fun PackageHeaderRecompose(mapPackage: MapPackage): @Composable () -> Unit = {
    PackageHeader(mapPackage)
}

fun PriceBlockRecompose(mapPackage: MapPackage): @Composable () -> Unit = {
    PriceBlock(mapPackage)
}

fun ProjectInfoBlockRecompose(mapPackage: MapPackage): @Composable () -> Unit = {
    ProjectInfoBlock(mapPackage)
}
