/*
 * Renders the TV-code pairing step of the cast sheet: an instruction line, a numeric code field
 * and a pair button that passes the typed code to the caller. The field reads and writes the
 * caller-owned tvCodeInput state, so the typed text survives recomposition and stays visible to
 * whoever holds it. The keyboard Done action and the button both strip non-digits. Either one
 * submits only when at least nine digits remain and castState reports no pairing request running,
 * so both paths use the same gate.
 */
package com.garvivo.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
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

import com.garvivo.app.cast.CastUiState
import com.garvivo.app.ui.theme.YtBackground
import com.garvivo.app.ui.theme.YtBlueAccent
import com.garvivo.app.ui.theme.YtChipSurface
import com.garvivo.app.ui.theme.YtRed
import com.garvivo.app.ui.theme.YtTextMuted
import com.garvivo.app.ui.theme.YtTextPrimary
import com.garvivo.app.ui.theme.YtTextSecondary

/**
 * This function never clears tvCodeInput or sets the loading flag; it only reads them and calls
 * onPairCode.
 */
@Composable
internal fun CastDialogSheetPairingContent(
    castState: CastUiState,
    onPairCode: (String) -> Unit,
    tvCodeInput: MutableState<String>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp)
            .padding(bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(
            text = "En tu TV abre YouTube → Ajustes → Vincular con código de TV e ingresa los números:",
            color = YtTextSecondary,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The field accepts whatever characters the keyboard sends, so grouped input like the
            // placeholder's spacing is fine, because digits are filtered only when submitting.
            OutlinedTextField(
                value = tvCodeInput.value,
                onValueChange = { input -> tvCodeInput.value = input },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("123 456 789", color = YtTextMuted, fontSize = 13.sp) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    // Pair only once a full code has been typed and no request is running
                    val digits = tvCodeInput.value.filter { it.isDigit() }
                    if (digits.length >= 9 && !castState.isPairingCodeLoading) {
                        // The filtered digits are sent rather than the raw text, so "123 456 789"
                        // becomes "123456789", while codes longer than nine digits pass through
                        // unchanged.
                        onPairCode(digits)
                    }
                }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = YtTextPrimary,
                    unfocusedTextColor = YtTextPrimary,
                    focusedContainerColor = YtBackground,
                    unfocusedContainerColor = YtBackground,
                    focusedBorderColor = YtBlueAccent,
                    unfocusedBorderColor = YtChipSurface,
                ),
                shape = RoundedCornerShape(10.dp),
            )
            // Recomputed from the current input on every recomposition, so the button's enabled
            // state follows each keystroke; "12 34" yields "1234", length 4, and the button stays
            // disabled.
            val digits = tvCodeInput.value.filter { it.isDigit() }
            // The enabled check mirrors the Done handler, so a tap with a short code or during
            // loading cannot fire; when disabled, the colors switch to the chip surface and muted
            // text.
            Button(
                onClick = { onPairCode(digits) },
                enabled = digits.length >= 9 && !castState.isPairingCodeLoading,
                modifier = Modifier.height(52.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = YtRed,
                    contentColor = Color.White,
                    disabledContainerColor = YtChipSurface,
                    disabledContentColor = YtTextMuted,
                ),
            ) {
                // While a request runs, the label is replaced by a 22 dp spinner inside the 52
                // dp-tall button.
                if (castState.isPairingCodeLoading) {
                    CircularProgressIndicator(
                        color = Color.White,
                        strokeWidth = 2.dp,
                        modifier = Modifier.size(22.dp),
                    )
                } else {
                    Text("Vincular", fontWeight = FontWeight.Bold, fontSize = 14.sp)
                }
            }
        }
    }
}
