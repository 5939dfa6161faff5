/*
 * Draws the card where the user enters a site to block: a title, a hint, a single-line field and
 * an add button. BlocklistInputCard builds a BlocklistInputContent from the screen's values and
 * invokes it at once, so each recomposition works from the current input and loading. The field
 * reports each edit through onInputChange and shows whatever input the caller passes back, so
 * typed text appears only after the caller updates input. Both the button and the keyboard's Done
 * key call onAdd, and while loading is true the button shows a spinner instead of its label.
 */
package app.tordafen.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own: input and loading come from the screen, and edits and the add go back
 * to it through onInputChange and onAdd.
 */
private class BlocklistInputContent(
    private val input: String,
    private val loading: Boolean,
    private val onInputChange: (String) -> Unit,
    private val onAdd: () -> Unit,
) {
    /**
     * Declared as operator so an instance can be called like a function, as BlocklistInputCard
     * does with BlocklistInputContent(...)().
     */
    @Composable
    operator fun invoke() {
        // The 16dp padding surrounds the title, hint and input row alike.
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "Bloquear novo site",
                color = INK,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The hint uses MUTED, the same color as the placeholder, to set it apart from the INK
            // title.
            Text(
                "Cole o link ou digite o domínio do site",
                color = MUTED,
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The field takes weight 1f, so it fills whatever width is left after the button and
            // the 8dp gap.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A Uri keyboard with a Done action. Pressing Done runs the same onAdd as the button.
                OutlinedTextField(
                    value = input,
                    onValueChange = onInputChange,
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("site.example", color = MUTED) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { onAdd() }),
                    singleLine = true,
                    shape = RoundedCornerShape(8.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = INK,
                        unfocusedTextColor = INK,
                        cursorColor = ACCENT,
                        focusedBorderColor = ACCENT,
                        unfocusedBorderColor = MUTED.copy(alpha = 0.4f),
                    ),
                )
                // For example, input "   " is blank, so the button is disabled. "site.example"
                // with loading false enables it. Any input with loading true disables it, drawn at
                // 30% ACCENT.
                Button(
                    onClick = onAdd,
                    enabled = !loading && input.isNotBlank(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ACCENT,
                        contentColor = Color.White,
                        disabledContainerColor = ACCENT.copy(alpha = 0.3f),
                    ),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                ) { AddButtonContent(loading) }
            }
        }
    }
}

/** The input card of "Meus sites bloqueados": this file's body, fed by the screen's state. */
@Composable
internal fun BlocklistInputCard(input: String, loading: Boolean, onInputChange: (String) -> Unit, onAdd: () -> Unit) =
    BlocklistInputContent(input, loading, onInputChange, onAdd)()

@Composable
private fun AddButtonContent(loading: Boolean) {
    // The 18dp spinner is white, matching the button's contentColor, so it stays visible on the
    // ACCENT background.
    if (loading) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
    else Text("Bloquear", fontWeight = FontWeight.Bold)
}
