package app.tordafen.ui.coach

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.tordafen.data.api.CoachMessageDto
import app.tordafen.data.api.TordaFenApi

import kotlinx.coroutines.CoroutineScope

/**
 * Bottom bar of the coach screen: an optional error line, the message input with its send button,
 * and the hotline note. All state is read from and written to the passed holders.
 */
class PanicCoachBottomBar(
    private val errorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val api: TordaFenApi,
    private val listState: LazyListState,
    private val inputState: MutableState<String>,
    private val sendingState: MutableState<Boolean>,
    private val historyState: MutableState<List<CoachMessageDto>>,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The error line is drawn only while the error state holds a non-null value.
            panicCoachScreenError(errorState)?.let { err ->
                Text(err, color = Color(0xFFDC2626), fontSize = 12.sp, modifier = Modifier.padding(bottom = 6.dp))
            }
            Row(
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = panicCoachScreenInput(inputState),
                    // Caps the message at 1000 characters
                    onValueChange = remember { { setPanicCoachScreenInput(inputState, it.take(1000)) } },
                    modifier = Modifier.weight(1f),
                    enabled = !panicCoachScreenSending(sendingState),
                    placeholder = { Text("Escreva sua mensagem...") },
                    maxLines = 4,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = COACH_TEXT,
                        unfocusedTextColor = COACH_TEXT,
                        cursorColor = USER_BUBBLE,
                        focusedBorderColor = USER_BUBBLE,
                        unfocusedBorderColor = MUTED,
                    ),
                )
                Spacer(Modifier.width(8.dp))
                FilledIconButton(
                    onClick = remember(scope, api, listState) {
                        SendAction(scope, inputState, sendingState, errorState, historyState, api, listState)
                    },
                    enabled = panicCoachScreenInput(inputState).isNotBlank() && !panicCoachScreenSending(sendingState),
                    colors = IconButtonDefaults.filledIconButtonColors(
                        containerColor = USER_BUBBLE,
                        contentColor = USER_TEXT,
                        disabledContainerColor = COACH_BUBBLE,
                        disabledContentColor = MUTED,
                    ),
                ) {
                    // The spinner takes the icon's place for as long as sending is true.
                    if (panicCoachScreenSending(sendingState)) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Enviar")
                    }
                }
            }
            // Shown in every state, including while sending or on error.
            Text(
                "Em emergência psicológica: CVV 188 (24h, gratuito).",
                color = MUTED,
                fontSize = 10.sp,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .fillMaxWidth(),
            )
        }
    }
}
