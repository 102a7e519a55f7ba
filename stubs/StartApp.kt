// The start command (not a test, not in `mvn -B test`): run it with
//   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
// It starts the stub server on a free loopback port, points Store.baseUrl at it, launches
// MainActivity under Robolectric, prints the texts of the first screen (the privacy gate) and
// saves its screenshot (the window drawn with Robolectric's native graphics) to target/start-screen.png.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.elnora.fslp.MainActivity
import com.elnora.fslp.data.Store
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test fun start() {
        val stub = StubServer()
        val port = stub.start(0)
        Store.init(ApplicationProvider.getApplicationContext())
        Store.baseUrl = "http://127.0.0.1:$port/"
        println("stub server on http://127.0.0.1:$port/")
        val window = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        fun compose(v: View): ViewRootForTest? = v as? ViewRootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        fun texts() = compose(window)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        // The gate is ready once the policy has come from the server.
        var shown = texts()
        for (i in 0 until 100) {
            if (shown.any { it.startsWith("《业主直聊隐私政策》") }) break
            Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); shown = texts()
        }
        println("── texts on screen ──")
        shown.forEach(::println)
        val png = File("target/start-screen.png").absoluteFile
        png.parentFile.mkdirs()
        val bmp = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $png")
        stub.stop()
    }
}
