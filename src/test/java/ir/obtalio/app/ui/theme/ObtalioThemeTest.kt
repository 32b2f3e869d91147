/*
 * Checks that ObtalioTheme gives its content the expected color scheme and typography. A single
 * Compose tree renders three theme instances (light, dark, and one leaving dynamicColor at its
 * default), each copying MaterialTheme values into lateinit locals. The main looper is idled so
 * composition runs before the assertions read those locals.
 */
package ir.obtalio.app.ui.theme

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.dynamicLightColorScheme
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ObtalioThemeTest {
    @Test
    fun themeGivesItsContentColorSchemeAndTypography() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        lateinit var light: ColorScheme
        lateinit var dark: ColorScheme
        lateinit var dynamic: ColorScheme
        lateinit var typography: Typography
        activity.setContentView(
            ComposeView(activity).apply {
                setContent {
                    ObtalioTheme(darkTheme = false, dynamicColor = false) {
                        light = MaterialTheme.colorScheme
                        typography = MaterialTheme.typography
                    }
                    ObtalioTheme(darkTheme = true, dynamicColor = false) { dark = MaterialTheme.colorScheme }
                    // With dynamicColor not passed, the assertion below expects this scheme to
                    // match the platform's dynamic light scheme for the activity.
                    ObtalioTheme(darkTheme = false) { dynamic = MaterialTheme.colorScheme }
                }
            },
        )
        // Composition runs on the main looper, so without this idle the lateinit locals stay unset
        // and reading them throws UninitializedPropertyAccessException.
        shadowOf(Looper.getMainLooper()).idle()

        // Only these three roles are compared, so other scheme colors can change without failing
        // the test.
        fun tones(scheme: ColorScheme) = listOf(scheme.primary, scheme.secondary, scheme.tertiary)
        assertEquals(listOf(Purple40, PurpleGrey40, Pink40), tones(light))
        assertEquals(listOf(Purple80, PurpleGrey80, Pink80), tones(dark))
        assertEquals(tones(dynamicLightColorScheme(activity)), tones(dynamic))
        with(typography.bodyLarge) {
            assertEquals(FontFamily.Default, fontFamily)
            assertEquals(FontWeight.Normal, fontWeight)
            assertEquals(16.sp, fontSize)
            assertEquals(24.sp, lineHeight)
            assertEquals(0.5.sp, letterSpacing)
        }
    }
}
