/*
 * Launches the app for a manual look rather than an assertion. The server resource must set the
 * URL property before the compose rule starts the activity, and the RuleChain order ensures that.
 * After the first screen settles, every text string on it is printed. The decor view is then drawn
 * into a bitmap and written as a PNG.
 */
package com.pelrabex.watchtowerpoc

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import watchtower.stub.WatchtowerStubServer

/**
 * Starts the app as its host does: the stand-in server in-process, watchtower.baseUrl pointed at
 * it, then MainActivity launched as the launcher icon would. Prints the first screen's texts and
 * saves target/screens/start.png. Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * An anonymous resource, so the test can reach the started server as server.stub.
     */
    private val server = object : ExternalResource() {
        lateinit var stub: WatchtowerStubServer
        override fun before() {
            stub = WatchtowerStubServer.start(0)
            System.setProperty("watchtower.baseUrl", stub.baseUrl())
        }
        override fun after() = stub.stop()
    }
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(server).around(composeRule)

    @Test
    fun start() {
        // Lets composition and pending work settle so the first screen is complete before it is
        // read.
        composeRule.waitForIdle()
        // useUnmergedTree keeps each Text node separate instead of merged into parents; a node can
        // hold several strings, hence flatMap.
        val texts = composeRule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("Watchtower server: ${server.stub.baseUrl()}")
        println("First screen:")
        texts.forEach { println("  $it") }

        val decor = composeRule.activity.window.decorView
        // Sized from the laid-out decor view; a zero width or height would make createBitmap
        // throw.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        // NATIVE graphics mode lets draw produce real pixels.
        decor.draw(Canvas(bitmap))
        // The path is relative to the working directory; mkdirs creates target/screens if missing.
        val png = File("target/screens/start.png").apply { parentFile?.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
