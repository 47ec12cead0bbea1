package org.tornevio.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.CatalogServer

/**
 * Starts the app in its host, as the README says: Robolectric creates App and MainActivity from the
 * manifest, with the stand-in catalog server on loopback behind `api_base_url`. Then it taps the
 * texts given in -Dclicks (comma-separated), prints the texts on screen and writes screen.png.
 * -Dstore=installed emulates a device that has the Play Store.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val server = CatalogServer()
    private val baseUrl = server.start().also {
        RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", 0).edit()
            .putString("api_base_url", it).commit()
        if (System.getProperty("store") == "installed") {
            shadowOf(RuntimeEnvironment.getApplication().packageManager)
                .installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        System.getProperty("clicks").orEmpty().split(',').filter { it.isNotBlank() }.forEach { text ->
            compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText(text)[0].performClick()
            compose.waitForIdle()
        }
        Thread.sleep(1000); compose.waitForIdle()
        println("== Screen of ${compose.activity.javaClass.simpleName} (catalog server $baseUrl):")
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes().forEach {
            println("  " + it.config[SemanticsProperties.Text].joinToString(" "))
        }
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== Wrote target/screen.png")
        server.stop()
    }
}
