/*
 * Compose building blocks for a terminal-styled screen: a bordered, titled frame, a variant with a
 * pinned footer, and prompt, plain and status text lines. It also provides a bordered button, a
 * text field and a checkbox-style toggle. Every colour and text style comes from `Term`.
 * `TerminalShell` turns off `TerminalScaffold`'s own scrolling and scrolls only its body, so its
 * footer stays in place. `TermField` keeps its own editing state and only takes a new value from
 * the caller while it is not focused.
 */
package dev.trei.hotspot.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

// Bordered terminal-style frame with a title line.

@Composable
fun TerminalScaffold(
    title: String,
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
    content: @Composable () -> Unit,
) {
    // System bar insets are applied before the 12dp margin, so the bordered frame always sits
    // inside the status and navigation bars.
    Box(
        modifier
            .fillMaxSize()
            .background(Term.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(12.dp),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .border(1.dp, Term.greenDim)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Text("┌─[ $title ]──", style = Term.line(color = Term.greenDim))
            Spacer(Modifier.padding(top = 8.dp))
            // The body takes the height left under the title through weight(1f). When scrolling is
            // off, the caller handles scrolling itself, as `TerminalShell` does.
            val flow = if (scrollable)
                Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
            else Modifier.fillMaxWidth().weight(1f)
            Column(flow) { content() }
        }
    }
}

/** [TerminalScaffold]'s frame with a fixed [footer] line under the body. */
@Composable
fun TerminalShell(
    title: String,
    modifier: Modifier = Modifier,
    footer: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    // Scrolling must be off here. Inside a vertical scroll the weighted inner column would be
    // measured with unbounded height, which Compose rejects for nested vertical scrolling, and the
    // footer could not stay pinned.
    TerminalScaffold(title = title, modifier = modifier, scrollable = false) {
        Column(Modifier.fillMaxSize()) {
            // The footer is measured at its natural height and the weighted body scrolls in
            // whatever height is left, so the footer always stays at the bottom of the frame.
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) { content() }
            footer()
        }
    }
}

/** A prompt line: [text], an optional block caret, then a dimmed [placeholder] or `[hint]`. */
@Composable
fun TermInput(text: String, caret: Boolean, hint: String? = null, placeholder: String? = null) {
    Row(Modifier.padding(vertical = 3.dp)) {
        Text("$ ", style = Term.line(Term.cyan))
        Text(text, style = Term.text)
        // The caret is a fixed block glyph drawn right after the text; it does not blink.
        if (caret) Text("█", style = Term.text)
        // The placeholder and the hint are independent, so both can show, placeholder first.
        placeholder?.let { Text("  $it", style = Term.line(Term.gray)) }
        hint?.let { Text("  [$it]", style = Term.line(Term.gray)) }
    }
}

/**
 * Joins prefix and text with one space only when the prefix is non-empty: prefix "ok" and text
 * "done" give "ok done", while an empty prefix gives just "done".
 */
@Composable
fun TermLine(text: String, color: Color = Term.green, prefix: String = "") {
    val rendered = buildString {
        if (prefix.isNotEmpty()) append(prefix).append(' ')
        append(text)
    }
    Text(rendered, style = Term.line(color), modifier = Modifier.padding(vertical = 1.dp))
}

@Composable
fun TermStatus(tag: String, color: Color, message: String) {
    Row(
        Modifier.padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("[", style = Term.line(Term.gray))
        // Centres the tag in four columns. "OK" is padded at the start to (2+4)/2 = 3 characters,
        // giving " OK", then at the end to " OK ". "ERR" gives (3+4)/2 = 3, so it is unchanged,
        // then becomes "ERR ". A tag longer than four characters is left as is and widens the
        // brackets.
        Text(
            tag.padStart((tag.length + 4) / 2).padEnd(4),
            style = Term.line(color, weight = FontWeight.Bold),
        )
        Text("] ", style = Term.line(Term.gray))
        Text(message, style = Term.text)
    }
}

@Composable
fun TermButton(
    label: String,
    modifier: Modifier = Modifier,
    color: Color = Term.green,
    onClick: () -> Unit,
) {
    // The same interaction source is passed to clickable, so its pressed state drives the colour
    // inversion. With indication = null there is no ripple, and the inversion is the only press
    // feedback.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    Box(
        modifier
            .padding(vertical = 4.dp)
            .heightIn(min = 48.dp)
            .background(if (pressed) color else Color.Transparent)
            .border(1.dp, color)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        // While pressed, the background fills with the button colour, so the text switches to the
        // background colour to stay readable.
        Text(
            "> $label",
            style = Term.line(if (pressed) Term.bg else color, weight = FontWeight.Medium),
        )
    }
}

@Composable
fun TermField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    isNumeric: Boolean = false,
) {
    // Holds the text together with its cursor and selection. The value parameter only seeds it
    // and, below, replaces it under conditions.
    var state by remember { mutableStateOf(TextFieldValue(value)) }
    var focused by remember { mutableStateOf(false) }
    // Last value received from the caller. It tells a real change from the caller apart from a
    // recomposition that passes the same value.
    var lastExternal by remember { mutableStateOf(value) }
    var revealed by remember { mutableStateOf(false) }
    // Each keystroke echoes back through onValueChange as a new value. A caller change is applied
    // only while the field is unfocused and its text differs, with the cursor placed at the end.
    // While focused, the change is recorded but not applied, so typing is never interrupted.
    if (value != lastExternal) {
        lastExternal = value
        if (!focused && value != state.text) {
            state = TextFieldValue(value, selection = TextRange(value.length))
        }
    }
    Row(
        modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .heightIn(min = 48.dp)
            .border(1.dp, Term.greenDim)
            .padding(horizontal = 10.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$label> ", style = Term.line(color = Term.cyan))
        // Local state is updated first, so the cursor and selection survive. Only the plain text
        // is reported to the caller.
        BasicTextField(
            value = state,
            onValueChange = {
                state = it
                onValueChange(it.text)
            },
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { focused = it.isFocused },
            textStyle = Term.text,
            singleLine = true,
            cursorBrush = SolidColor(Term.green),
            keyboardOptions = if (isNumeric) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
            visualTransformation = if (isPassword && !revealed) PasswordVisualTransformation('•') else VisualTransformation.None,
        )
        // The reveal flag is remembered per field. Tapping [show] turns off the masking with '•'
        // characters; tapping [hide] turns it back on.
        if (isPassword) {
            Text(
                if (revealed) "[hide]" else "[show]",
                style = Term.line(Term.gray),
                modifier = Modifier
                    .clickable { revealed = !revealed }
                    .padding(start = 10.dp, top = 6.dp, bottom = 6.dp),
            )
        }
    }
}

/**
 * Stateless: a tap anywhere on the row reports the negated checked value. The box only changes
 * when the caller passes the new checked value back in.
 */
@Composable
fun TermToggle(label: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable { onToggle(!checked) }
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (checked) "[x] " else "[ ] ",
            style = Term.line(if (checked) Term.green else Term.gray, weight = FontWeight.Bold),
        )
        Text(label, style = Term.text)
    }
}
