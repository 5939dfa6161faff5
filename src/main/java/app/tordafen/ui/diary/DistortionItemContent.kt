/*
 * Renders a card for a cognitive distortion matched to the user's thought and lets the user save a
 * challenge to it. The caller supplies four state holders. DistortionItemContent reads the matched
 * distortion to fill the card and keeps the typed response in its own holder. On save it appends a
 * SavedChallenge built from the thought, the distortion name and the response. Saving then resets
 * the thought, the response and the matched distortion, so the caller owns all four holders and
 * shares them with this card.
 */
package app.tordafen.ui.diary

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds no state of its own; every value it shows or changes lives in the caller's MutableState
 * holders, so writes here reach any other reader of those holders.
 */
internal class DistortionItemContent(
    private val matchedDistortion: MutableState<CognitiveDistortion?>,
    private val userResponse: MutableState<String>,
    private val savedChallenges: MutableState<List<SavedChallenge>>,
    private val thought: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A matched distortion must be set when the card is composed; a null value makes the
        // non-null assertion throw.
        val distortion = readMatchedDistortion(matchedDistortion)!!
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = WARNING.copy(alpha = 0.10f),
            tonalElevation = 0.dp,
            shadowElevation = 2.dp,
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("⚠️", fontSize = 20.sp)
                    Spacer(Modifier.width(8.dp))
                    // The distortion name follows a fixed prefix, so a distortion named "X" shows
                    // "DISTORÇÃO: X".
                    Text(
                        "DISTORÇÃO: ${distortion.name}",
                        color = WARNING,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold,
                        letterSpacing = 1.sp,
                    )
                }
                Spacer(Modifier.height(8.dp))
                Text(distortion.explanation, color = INK.copy(alpha = 0.85f), fontSize = 13.sp, lineHeight = 18.sp)
                Spacer(Modifier.height(12.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = ACCENT.copy(alpha = 0.15f),
                ) {
                    ChallengeSurfaceContent(distortion)
                }
                Spacer(Modifier.height(12.dp))
                Text("Agora escreva com suas palavras:", color = MUTED, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                // Each change keeps only the first 500 characters, so pasting 600 characters
                // stores 500; maxLines limits the visible height, not the length.
                OutlinedTextField(
                    value = readUserResponse(userResponse),
                    onValueChange = { writeUserResponse(userResponse, it.take(500)) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { ThoughtPlaceholder() },
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = INK, unfocusedTextColor = INK,
                        focusedBorderColor = ACCENT, unfocusedBorderColor = MUTED.copy(alpha = 0.3f),
                        cursorColor = ACCENT
                    ),
                    singleLine = false,
                    maxLines = 3
                )
                Spacer(Modifier.height(12.dp))
                // The new record is built before any reset, so it captures the current thought and
                // response. A blank or whitespace-only response falls back to the distortion's
                // stock rational response. Appending makes a new list and assigns it to the holder
                // rather than changing the old one.
                Button(
                    onClick = {
                        val newChallenge = SavedChallenge(
                            thought = readThought(thought),
                            distortion = distortion.name,
                            rationalResponse = readUserResponse(userResponse).ifBlank { distortion.rationalResponse },
                        )
                        writeSavedChallenges(savedChallenges, readSavedChallenges(savedChallenges) + newChallenge)
                        writeThought(thought, "")
                        writeUserResponse(userResponse, "")
                        writeMatchedDistortion(matchedDistortion, null)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ACCENT
                    )
                ) {
                    AnswerButtonLabel()
                }
            }
        }
    }
}

/**
 * Thin accessors that read or assign a holder's value; each write replaces the value and notifies
 * the Compose readers of that holder.
 */
private fun readMatchedDistortion(s: MutableState<CognitiveDistortion?>) = s.value
private fun writeMatchedDistortion(s: MutableState<CognitiveDistortion?>, v: CognitiveDistortion?) { s.value = v }
private fun readUserResponse(s: MutableState<String>) = s.value
private fun writeUserResponse(s: MutableState<String>, v: String) { s.value = v }
private fun readThought(s: MutableState<String>) = s.value
private fun writeThought(s: MutableState<String>, v: String) { s.value = v }
private fun readSavedChallenges(s: MutableState<List<SavedChallenge>>) = s.value
private fun writeSavedChallenges(s: MutableState<List<SavedChallenge>>, v: List<SavedChallenge>) { s.value = v }

/** The distortion's rational response, inside the highlighted surface. */
@Composable
private fun ChallengeSurfaceContent(distortion: CognitiveDistortion) {
    Column(Modifier.padding(12.dp)) {
        Text("RESPOSTA RACIONAL", color = ACCENT, fontSize = 11.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
        Spacer(Modifier.height(4.dp))
        Text(distortion.rationalResponse, color = INK, fontSize = 13.sp, lineHeight = 18.sp)
    }
}

/**
 * The text field shows this only while its value is empty.
 */
@Composable
private fun ThoughtPlaceholder() {
    Text("Ex.: Eu não preciso provar nada pra ninguém apostando.", color = MUTED, fontSize = 13.sp)
}

/**
 * Label for the save button; the click handling lives in invoke.
 */
@Composable
private fun AnswerButtonLabel() {
    Text("Salvar desafio", fontWeight = FontWeight.Bold)
}
