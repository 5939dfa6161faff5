package app.tordafen.ui.settings

import android.content.Context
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.BlockedDomainItemDto
import app.tordafen.data.api.TordaFenApi
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. input, domains and loading are MutableState values owned by the
 * caller, so writes made here recompose every reader of that state.
 */
private class BlocklistInputContent(
    private val context: Context,
    private val controller: SoftwareKeyboardController?,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val api: TordaFenApi,
    private val input: MutableState<String>,
    private val domains: MutableState<List<BlockedDomainItemDto>>,
    private val loading: MutableState<Boolean>,
) {
    /**
     * As an operator, invoke lets an instance be called like a composable function, e.g.
     * BlocklistInputContent(...)().
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                "Bloquear novo site",
                color = INK,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                "Cole o link ou digite o domínio do site",
                color = MUTED,
                fontSize = 13.sp,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // The text field takes weight(1f), so it fills the width the button leaves over, with
            // an 8.dp gap between them.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A Uri keyboard with a Done action. Pressing Done runs the same addDomain call as
                // the button, with the same shared state passed through.
                OutlinedTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("site.example", color = MUTED) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = {
                        addDomain(
                            context = context,
                            controller = controller,
                            scope = scope,
                            input = input,
                            domains = domains,
                            loading = loading,
                            api = api,
                        )
                    }),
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
                // Enabled only when no request is loading and the input has a non-whitespace
                // character. A tap cannot start a second add while one is in flight, and cannot
                // submit an empty or blank entry.
                Button(
                    onClick = {
                        addDomain(
                            context = context,
                            controller = controller,
                            scope = scope,
                            input = input,
                            domains = domains,
                            loading = loading,
                            api = api,
                        )
                    },
                    enabled = !loading.value && input.value.isNotBlank(),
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
