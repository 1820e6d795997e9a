/*
 * Draws the access gate that stands between the user and the app, and two pieces that show the
 * signed-in account. TitoAuthGateScreen picks its whole layout from the TitoAuthState it is given:
 * a spinner while checking, a login form, or a blocked card. It does no network or session work
 * itself; every action goes back to the caller through onLogin, onRetryVerify or onSwitchAccount.
 * The caller owns isBusy and must flip it while a request runs, because that flag both disables
 * the buttons and swaps in progress labels. TitoAccountStatusButton and TitoAccountStatusDialog
 * read a TitoClientSession and report logout or re-verify back the same way.
 */
package com.garvivo.app.auth

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvivo.app.ui.util.tvFocusable

/**
 * Stateless apart from the login form's own fields: what it shows depends only on its parameters,
 * so the caller must recompose it with a new authState or isBusy for anything to change on screen.
 */
@Composable
fun TitoAuthGateScreen(
    appName: String,
    tagline: String,
    authState: TitoAuthState,
    isBusy: Boolean,
    onLogin: (String, String) -> Unit,
    onRetryVerify: () -> Unit,
    onSwitchAccount: () -> Unit
) {
    // The brush and colours are rebuilt on each recomposition; they are only locals, so changing
    // one affects this screen and not the dialog, which keeps its own set.
    val backgroundBrush = Brush.verticalGradient(
        listOf(Color(0xFF140C24), Color(0xFF0A0A0F), Color(0xFF060B12))
    )
    val accessCard = Color(0xFF14131E)
    val accessText = Color(0xFFE4E7EC)
    val accessAccent = Color(0xFF00E5FF)
    val accessDanger = Color(0xFFFF4D6D)
    val accessInfo = Color(0xFFD0D5E2)

    // imePadding lifts the centred content above the soft keyboard; together with the login form's
    // verticalScroll, this keeps the fields and button reachable when the keyboard takes up half
    // the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundBrush)
            .imePadding(),
        contentAlignment = Alignment.Center
    ) {
        // The when covers every state the screen handles. For Authenticated it draws nothing
        // inside the gradient backdrop, so the caller is expected to show its own content in that
        // case.
        when (authState) {
            is TitoAuthState.Checking -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = accessAccent)
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = "Verificando tu suscripción en $appName...",
                        color = accessInfo,
                        fontSize = 14.sp
                    )
                }
            }

            is TitoAuthState.LoginRequired -> {
                // These remember calls sit inside the LoginRequired branch, so they live only
                // while that branch is composed. If the state moves to Checking and back, as after
                // a failed login, the typed username and password start empty again.
                var username by remember { mutableStateOf("") }
                var password by remember { mutableStateOf("") }
                var showPassword by remember { mutableStateOf(false) }

                // Modifier order matters here: fillMaxWidth, then scroll, then padding, so the
                // 24/28 dp inset scrolls with the content instead of staying fixed at the edges.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp, vertical = 28.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Logo con candado
                    Box(
                        modifier = Modifier
                            .size(66.dp)
                            .clip(RoundedCornerShape(18.dp))
                            .background(Brush.linearGradient(listOf(Color(0xFF9D4EDD), Color(0xFF00E5FF)))),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Lock, null, modifier = Modifier.size(32.dp), tint = Color.White)
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(appName, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    Text(tagline, color = Color(0xFF98A2B3), fontSize = 13.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(24.dp))

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color(0xFF121420))
                            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(20.dp))
                            .padding(20.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text("Iniciar Sesión", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(14.dp))

                        // The box shows only for a non-null, non-blank message, so a message of
                        // spaces shows nothing. After this check, errorMessage can be passed to
                        // Text as a non-null String.
                        if (!authState.errorMessage.isNullOrBlank()) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(bottom = 12.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Color(0x33FF4D6D))
                                    .border(1.dp, Color(0xFFFF4D6D), RoundedCornerShape(10.dp))
                                    .padding(12.dp)
                            ) {
                                Text(authState.errorMessage, color = Color(0xFFFFD6DE), fontSize = 13.sp)
                            }
                        }

                        // Holds exactly what the user types; nothing is trimmed or checked here,
                        // and onLogin gets the raw text of both fields.
                        OutlinedTextField(
                            value = username,
                            onValueChange = { username = it },
                            label = { Text("Usuario o matrícula **L-XXXXX**") },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                            colors = fieldColors()
                        )
                        Spacer(Modifier.height(12.dp))
                        // The trailing icon flips showPassword, which swaps
                        // PasswordVisualTransformation for None. Only the display changes; the
                        // stored password string stays the same.
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = { Text("Contraseña") },
                            singleLine = true,
                            visualTransformation = if (showPassword) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = {
                                IconButton(onClick = { showPassword = !showPassword }) {
                                    Icon(
                                        imageVector = if (showPassword) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                        contentDescription = if (showPassword) "Ocultar contraseña" else "Mostrar contraseña",
                                        tint = Color.White
                                    )
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = fieldColors()
                        )
                        Spacer(Modifier.height(18.dp))
                        // Disabling while isBusy stops a second onLogin while one is in flight.
                        // The spinner below replaces the label in that time, so the button keeps
                        // its 50 dp height.
                        Button(
                            onClick = { onLogin(username, password) },
                            enabled = !isBusy,
                            modifier = Modifier.fillMaxWidth().height(50.dp),
                            shape = RoundedCornerShape(12.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9D4EDD))
                        ) {
                            if (isBusy) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = Color.White,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text("Ingresar a $appName", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }

            is TitoAuthState.Blocked -> {
                // Read during composition because the click lambda below cannot call composition
                // locals itself.
                val ctx = LocalContext.current
                // Keeps only digits so the number fits a wa.me path, e.g. "+12 (34) 5-6" becomes
                // "123456". If sellerPhone has no digits, the result is empty and the contact
                // button is left out.
                val phoneClean = authState.sellerPhone.replace(Regex("[^\\d]"), "")
                // Maps the known server codes to a title. Any other code, including an empty one,
                // falls back to the generic blocked title, while message below still shows the
                // server's own text.
                val title = when (authState.code) {
                    "ACCOUNT_INACTIVE" -> "Cuenta Suspendida"
                    "SUBSCRIPTION_EXPIRED" -> "Suscripción Vencida"
                    "DEVICE_UNLINKED" -> "Dispositivo Desvinculado"
                    "APP_NOT_INCLUDED" -> "Aplicación No Incluida"
                    "DEVICE_LIMIT_REACHED" -> "Límite de Pantallas Alcanzado"
                    else -> "Acceso Bloqueado"
                }

                // The first padding is outside the clip and background, so it acts as a 24 dp
                // margin around the card. The padding after the border is the card's inner
                // spacing.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(24.dp)
                        .clip(RoundedCornerShape(22.dp))
                        .background(accessCard)
                        .border(1.dp, accessDanger.copy(alpha = 0.5f), RoundedCornerShape(22.dp))
                        .padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(64.dp)
                            .clip(CircleShape)
                            .background(Color(0x28FF4D6D)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Default.Warning, null, modifier = Modifier.size(34.dp), tint = accessDanger)
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                    // The identity line shows only when a username exists. A blank clientName
                    // falls back to the username, so clientName "" with username "u1" shows "u1
                    // (@u1)".
                    if (authState.username.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "${authState.clientName.ifBlank { authState.username }} (@${authState.username})",
                            color = accessAccent,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(authState.message, color = accessText, fontSize = 14.sp, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))

                    if (phoneClean.isNotBlank()) {
                        // The device limit code changes both the button label and the prefilled
                        // text; every other blocked code gets the renew wording with sellerName.
                        val isDeviceLimit = authState.code == "DEVICE_LIMIT_REACHED"
                        val buttonText = if (isDeviceLimit) {
                            "Solicitar Más Pantallas"
                        } else {
                            "Pagar / Renovar con ${authState.sellerName}"
                        }
                        // The text is percent-encoded because it goes into the text query
                        // parameter. Spaces, "@", "/" and accented letters would otherwise break
                        // or cut off the URL.
                        val message = if (isDeviceLimit) {
                            Uri.encode(
                                "Hola ${authState.sellerName}, alcancé el límite de pantallas de mi cuenta (@${authState.username}) en $appName. Deseo solicitar más pantallas o resetear mis equipos."
                            )
                        } else {
                            Uri.encode(
                                "Hola ${authState.sellerName}, quiero renovar mi acceso (@${authState.username}) en $appName."
                            )
                        }
                        Button(
                            onClick = {
                                // Abre WhatsApp con el asesor y el mensaje ya escrito
                                runCatching {
                                    // runCatching swallows the exception that startActivity throws
                                    // when no app can open the link, so the tap then does nothing
                                    // and the screen stays as it is.
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$phoneClean?text=$message")))
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10D876)),
                            shape = RoundedCornerShape(12.dp)
                        ) {
                            Text(buttonText, color = Color(0xFF06160D), fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.height(10.dp))
                    }

                    // Shown for every blocked code, whether or not a seller phone exists. It only
                    // calls onRetryVerify; the caller must set isBusy so the button disables and
                    // the label changes to the checking text.
                    Button(
                        onClick = onRetryVerify,
                        enabled = !isBusy,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(12.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF9D4EDD))
                    ) {
                        Icon(Icons.Default.Refresh, null, tint = Color.White)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            if (isBusy) "Verificando..." else "Ya pagué • Verificar acceso",
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // Unlike the other two buttons, this one has no isBusy check, so the user can
                    // still switch accounts while a verification is running.
                    OutlinedButton(
                        onClick = onSwitchAccount,
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) {
                        Text("Cambiar cuenta", color = accessText, fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            is TitoAuthState.Authenticated -> Unit
        }
    }
}

/**
 * Shows the account icon with a focus treatment from tvFocusable, which gets the click handler.
 * clip and padding come after it in the chain, so the padding sits inside the focusable area.
 */
@Composable
fun TitoAccountStatusButton(
    session: TitoClientSession,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The tint is the only sign of an expiring subscription here: it uses the warning colour when
    // session.isExpiringSoon is true, else the accent.
    val accent = if (session.isExpiringSoon) Color(0xFFFFB020) else Color(0xFF00E5FF)
    Box(
        modifier = modifier
            .tvFocusable(Color.White, 1.12f, 18.dp, onClick = onClick)
            .clip(CircleShape)
            .padding(4.dp)
    ) {
        Icon(
            imageVector = Icons.Default.AccountCircle,
            contentDescription = "Mi Suscripción",
            tint = accent,
            modifier = Modifier.size(24.dp)
        )
    }
}

/**
 * A read-only summary of the session with three actions. Logout and verify close the dialog first
 * and then call their callback, so the caller never has to close it itself.
 */
@Composable
fun TitoAccountStatusDialog(
    appName: String,
    session: TitoClientSession,
    onDismiss: () -> Unit,
    onVerifyNow: () -> Unit,
    onLogout: () -> Unit
) {
    val accessCard = Color(0xFF151824)
    val accessText = Color(0xFFE4E7EC)
    val accessMuted = Color(0xFF98A2B3)
    val accessAccent = Color(0xFF00E5FF)
    val accessSuccess = Color(0xFF10D876)
    val accessWarning = Color(0xFFFFB020)
    val accessDanger = Color(0xFFFF4D6D)
    // Lists the apps whose enabled flags are set, in a fixed order. musicEnabled and moviesEnabled alone
    // give "TitoMusic • TitoMovies"; with no flags the line ends right after the colon.
    val activeApps = buildList {
        if (session.musicEnabled) add("TitoMusic")
        if (session.videoEnabled) add("GarviVo")
        if (session.moviesEnabled) add("TitoMovies")
    }.joinToString(" • ")

    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("Cuenta • $appName", color = Color.White, fontWeight = FontWeight.Bold)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = "${session.fullName} (@${session.username})",
                    color = accessAccent,
                    fontWeight = FontWeight.Bold
                )
                Text("Plan: ${session.planDisplay()}", color = accessText, fontSize = 13.sp)
                Text("Apps activas: $activeApps", color = accessText, fontSize = 13.sp)
                // The day count is printed as daysRemaining gives it, next to formattedExpiry().
                // The colour follows isExpiringSoon and does not depend on the day count shown
                // here.
                Text(
                    text = "Vence: ${session.formattedExpiry()} (${session.daysRemaining} día(s) restantes)",
                    color = if (session.isExpiringSoon) accessWarning else accessSuccess,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Text("Asesor: ${session.sellerName}", color = accessMuted, fontSize = 12.sp)
            }
        },
        confirmButton = {
            Button(
                onClick = { onDismiss(); onLogout() },
                colors = ButtonDefaults.buttonColors(containerColor = accessDanger),
                modifier = Modifier.tvFocusable(Color.White, cornerRadius = 20.dp)
            ) {
                Text("Cerrar sesión")
            }
        },
        dismissButton = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Calls onDismiss before onVerifyNow so the dialog is already asked to close when
                // verification starts; the logout button above keeps the same order.
                TextButton(
                    onClick = { onDismiss(); onVerifyNow() },
                    modifier = Modifier.tvFocusable(Color.White, cornerRadius = 18.dp)
                ) {
                    Text("Verificar")
                }
                // Only closes the dialog; the session is left as it is.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.tvFocusable(Color.White, cornerRadius = 18.dp)
                ) {
                    Text("Cerrar")
                }
            }
        },
        containerColor = accessCard
    )
}

@Composable
private fun fieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Color(0xFF00E5FF),
    focusedBorderColor = Color(0xFF00E5FF),
    unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
    focusedLabelColor = Color(0xFF00E5FF),
    unfocusedLabelColor = Color(0xFF98A2B3)
)
