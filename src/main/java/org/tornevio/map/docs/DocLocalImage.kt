/*
 * Loads a bitmap from the app's assets under docs/ and shows it, either at a fixed dp width or at
 * the bitmap's own size.
 */
package org.tornevio.map.docs

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/** Draws the image `assets/docs/<src>`, [width] dp wide when given. */
@Composable
fun DocLocalImage(src: String, width: Int? = null) {
    val context = LocalContext.current
    // Keyed on src, the asset is opened and decoded once per source rather than on every
    // recomposition; an asset that cannot be opened throws here.
    val bitmap = remember(src) {
        context.assets.open("docs/$src").use { BitmapFactory.decodeStream(it) }.asImageBitmap()
    }
    Image(bitmap, contentDescription = src, modifier = if (width == null) Modifier else Modifier.width(width.dp))
}
