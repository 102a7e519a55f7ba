// The start command (not a test, not in `mvn -B test`): run it with
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// It starts the stub server on a free loopback port, points Store.baseUrl at it, launches
// MainActivity under Robolectric, prints the texts of the first screen (the privacy gate) and
// saves its screenshot (the window drawn with Robolectric's native graphics) to target/start-screen.png.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.elnora.fslp.MainActivity
import com.elnora.fslp.data.Store
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        // As on a phone, Retrofit is to answer on the main thread (it only does so on Dalvik).
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        try { Class.forName("retrofit2.Platform") } finally { System.setProperty("java.vm.name", vm) }
        val stub = StubServer()
        val port = stub.start(0)
        Store.init(ApplicationProvider.getApplicationContext())
        Store.baseUrl = "http://127.0.0.1:$port/"
        println("stub server on http://127.0.0.1:$port/")
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            // The gate is ready once the policy has come and the agree button is enabled.
            ui.waitUntil(10_000) { ui.onAllNodes(hasText("同意并继续") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            fun texts(n: SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
            println("── texts on screen ──")
            texts(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
            val png = File("target/start-screen.png").absoluteFile
            png.parentFile.mkdirs()
            sc.onActivity { act ->
                val v = act.window.decorView
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("screenshot: $png")
        }
        stub.stop()
    }
}
