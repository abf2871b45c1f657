package dev.trei.hotspot.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Terminal palette: dark ground, phosphor-green foreground with a soft glow,
 * amber attention state.
 */
object Term {
    /**
     * Near-black ground with a slight green cast, matching the phosphor foreground.
     */
    val bg = Color(0xFF050805)
    /**
     * One step lighter than [bg] with the same green tint, so raised panels stay distinct from the
     * ground.
     */
    val surface = Color(0xFF0C120C)

    /** Phosphor-green primary. */
    val green = Color(0xFF3DFF6E)

    /** Dimmer green. */
    val greenDim = Color(0xFF2C9F4B)

    /** Amber attention state. */
    val amber = Color(0xFFFFB300)

    /** Error tone. */
    val red = Color(0xFFFF5370)

    /** Cool accent. */
    val cyan = Color(0xFF59D6E6)

    /**
     * Muted green-gray, quieter than [greenDim], for low-emphasis text.
     */
    val gray = Color(0xFF5C6B5C)

    /** Soft glow in the given color. */
    private fun glow(c: Color): Shadow = Shadow(
        color = c.copy(alpha = 0.55f),
        offset = Offset.Zero,
        blurRadius = 14f,
    )

    /**
     * The base terminal line: green body, subtle glow, JetBrains Mono.
     */
    val text: TextStyle = TextStyle(
        color = green,
        fontSize = 12.sp,
        fontFamily = JetBrainsMono,
        shadow = glow(green),
        lineHeight = 15.sp,
    )

    /** A variant of [text] with a different color/weight and a matching glow. */
    fun line(
        color: Color,
        weight: FontWeight = FontWeight.Normal,
    ): TextStyle = text.copy(color = color, fontWeight = weight, shadow = glow(color))
}
