/*
 * Builds the home screen as a scrolling column of cards, with a confetti layer drawn over it. On
 * first composition it launches reloadData, which hands the screen's MutableState holders for
 * stats, lessons, loading and confetti to HomeScreenReload so that class can fill them. The cards
 * read those holders, so a load that finishes causes a recomposition. VPN state comes from
 * BlockerVpnService.running, and the block categories are read once from shared preferences.
 * Together they decide which shield cards appear, and each card that is shown takes the next
 * entrance slot.
 */
package app.tordafen.ui.home

import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.clickable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import android.content.Context
import android.provider.Settings
import app.tordafen.ui.theme.AcidGradient
import app.tordafen.ui.theme.AcidPale
import app.tordafen.ui.theme.blood
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.tordafen.data.api.LessonsListDto
import app.tordafen.data.api.RetrofitClient
import app.tordafen.data.api.StatsDto
import app.tordafen.data.api.TordaFenApi
import app.tordafen.service.BlockerVpnService
import app.tordafen.ui.components.AnimatedCardEntrance
import app.tordafen.ui.components.MILESTONES
import app.tordafen.ui.components.animatedIntAsState
import app.tordafen.ui.components.currentBadge
import app.tordafen.ui.theme.Motion
import app.tordafen.ui.theme.PactoElevation
import app.tordafen.ui.theme.PactoShape
import app.tordafen.ui.theme.acid
import app.tordafen.ui.theme.ink
import app.tordafen.ui.theme.inkLine
import app.tordafen.ui.theme.muted
import app.tordafen.ui.theme.paper
import app.tordafen.ui.theme.paperWarm
import java.util.Calendar
import kotlinx.coroutines.launch
import nl.dionsegijn.konfetti.compose.KonfettiView
import nl.dionsegijn.konfetti.core.Party

/**
 * PACTO Home.
 *
 *
 *  - Base: paper
 *  - Cards com elevacao sutil via Surface shadowElevation
 *  - Hierarquia tipografica clara (saudacao muted)
 */
@Composable
fun HomeScreenV2(
    onEnableVpn: () -> Unit,
    onEnableAccessibility: () -> Unit,
    onEnableDeviceAdmin: () -> Unit,
    onManageSubscription: () -> Unit,
    onLessonsTap: () -> Unit,
    onTodayLessonTap: (Int) -> Unit,
    onStreakTap: () -> Unit = {},
    onShieldFix: () -> Unit = {},
    onSettingsTap: () -> Unit = {},
    onLeaderboardTap: () -> Unit = {},
    onOpenCofre: () -> Unit = {},
    plan: String = "PREMIUM"
) {
    // The same context builds the API client and the preferences, and it is also handed down to
    // the streak content and the attempts card.
    val ctx = LocalContext.current
    // The scope is tied to this composition, so a reload still in flight is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // Remembered so the client is built once for this composition and not again on every
    // recomposition.
    val api: TordaFenApi = remember { RetrofitClient.api(ctx) }

    // These holders start null, which makes the cards show their fallbacks (zero counts, the
    // default 30 lessons, "A jornada começa aqui") until the first load fills them. They are
    // passed to reloadData as holders rather than values, so it can write them directly. The cards
    // read `.value` during composition, which subscribes them to later writes.
    val stats = remember { mutableStateOf<StatsDto?>(null) }
    val lessons = remember { mutableStateOf<LessonsListDto?>(null) }
    // Starts true and is handed to reloadData along with the other holders, which owns its later
    // updates.
    val loading = remember { mutableStateOf(true) }
    // While this holds a Party, the KonfettiView overlay at the end of the screen draws it across
    // the full screen.
    val party = remember { mutableStateOf<Party?>(null) }

    // reloadData suspends, so it is launched in the composition scope rather than run inline. A
    // call returns at once, and the results arrive later through the state holders.
    fun reload() {
        scope.launch { reloadData(api, ctx, stats, party, lessons, loading) }
    }

    // A key of Unit runs the effect once, when the screen enters composition, and not on
    // recomposition. The effect only starts a coroutine in the other scope, so it finishes at
    // once.
    LaunchedEffect(Unit) {
        reload()
    }

    // Collected as state so that a change in the service's running flag recomposes the screen. The
    // VPN card, the incomplete-shield card and the adult-block prompt all depend on it.
    val vpnRunning by BlockerVpnService.running.collectAsState()
    val prefs = remember { ctx.getSharedPreferences("tordafen_prefs", android.content.Context.MODE_PRIVATE) }
    // Remembered without keys, so both flags are read once for this composition. A change made
    // elsewhere while the screen stays composed is not reflected until the screen is recreated.
    // When unset, gambling blocking defaults to on and adult blocking defaults to off.
    val gamblingBlockEnabled = remember { prefs.getBoolean("gambling_block_enabled", true) }
    val adultBlockEnabled = remember { prefs.getBoolean("adult_block_enabled", false) }

    // A single infinite transition is created here and passed to the header, where it drives the
    // pulsing dot.
    val infinite = rememberInfiniteTransition(label = "home")

    // Cards that read this screen's state.
    @Composable
    fun statsCard(onTap: () -> Unit) = PremiumCofrinhoContent(onTap, stats)()

    // The hero (shields, share) over the card with the milestone countdown and the history tap.
    @Composable
    fun streakCard(onTap: () -> Unit) = Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        // Takes the stats holder rather than its value, so the content reads whatever the latest
        // load wrote. The surface gives it the card shape and the hero elevation.
        Surface(shape = PactoShape.card, shadowElevation = PactoElevation.cardHero) { StreakCardContent(ctx, stats)() }
        // Shows 0 days until stats arrive. bestDays is not passed, so the personal-record line
        // stays hidden on this screen.
        PremiumStreakCard(days = stats.value?.currentStreakDays ?: 0, onTap = onTap)
    }

    // A Box is used so the confetti view, added last, stacks above the scrolling column.
    Box(modifier = Modifier.fillMaxSize().background(paper)) {
        // Padding is applied before fillMaxSize and scroll, so the 24dp side margins sit outside
        // the scrolling area.
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Spacer(Modifier.height(4.dp))
            // The header receives the shared transition for its animated dot, plus the handlers
            // for settings and the avatar.
            PremiumHeader(onManageSubscription, onSettingsTap, infinite)

            // Slots are numbered only for cards that are actually shown, so entrance order stays
            // contiguous. For example, with the VPN off and plan "FREE": vpn card 0, shield card
            // 1, upsell 2, stats 3, blocked attempts 4, streak 5, leaderboard 6, trilha 7.
            var nextSlot = 0
            // The VPN card is always shown and always takes slot 0. Its content switches between
            // the complete shield and the "VPN off" prompt.
            AnimatedCardEntrance(slot = nextSlot++) { vpnCard(vpnRunning, onEnableVpn, gamblingBlockEnabled, adultBlockEnabled) }

            // Shown only while the VPN is stopped.
            if (!vpnRunning) {
                AnimatedCardEntrance(slot = nextSlot++) { ShieldIncompleteCard(onShieldFix) }
            }

            // Requires the VPN to be running, so this prompt and the incomplete-shield card are
            // never shown together. At most one of them occupies slot 1.
            if (vpnRunning && !adultBlockEnabled) {
                AnimatedCardEntrance(slot = nextSlot++) { adultBlockCard(onSettingsTap) }
            }

            // Only the exact string "FREE" shows the upsell card. The default "PREMIUM", or any
            // other value, hides it.
            if (plan == "FREE") {
                AnimatedCardEntrance(slot = nextSlot++) { FreeTierUpsellCard(onManageSubscription) }
            }

            // The five remaining cards always show. Their slots therefore shift by one for each
            // optional card shown above them.
            AnimatedCardEntrance(slot = nextSlot++) { statsCard(onOpenCofre) }
            AnimatedCardEntrance(slot = nextSlot++) { blockedAttemptsCard(ctx, stats.value) }
            AnimatedCardEntrance(slot = nextSlot++) { streakCard(onStreakTap) }
            AnimatedCardEntrance(slot = nextSlot++) { leaderboardCard(stats.value, onLeaderboardTap) }
            AnimatedCardEntrance(slot = nextSlot++) { PremiumTrilhaCard(lessons.value, onTodayLessonTap, onLessonsTap) }

            // Leaves 96dp of empty space after the last card at the end of the scroll.
            Spacer(Modifier.height(96.dp))
        }

        // Drawn only while a Party is set, as a single-item list over the whole screen.
        party.value?.let { KonfettiView(modifier = Modifier.fillMaxSize(), parties = listOf(it)) }
    }
}

// =====================================================================
// HEADER — saudacao + PACTO + avatar
// =====================================================================

@Composable
private fun PremiumHeader(
    onManageSubscription: () -> Unit,
    onSettingsTap: () -> Unit,
    infinite: androidx.compose.animation.core.InfiniteTransition
) {
    // The alpha runs from Motion.PulseMinAlpha to PulseMaxAlpha and back, because
    // RepeatMode.Reverse makes each cycle play backwards instead of jumping to the start.
    val dotAlpha by infinite.animateFloat(
        initialValue = Motion.PulseMinAlpha, targetValue = Motion.PulseMaxAlpha,
        animationSpec = infiniteRepeatable(animation = tween(Motion.PulseDuration, easing = EaseInOutSine), repeatMode = RepeatMode.Reverse),
        label = "dotAlpha"
    )

    // Saudacao baseada na hora local
    val greeting = remember {
        // The hour is read once and remembered, so the greeting stays fixed if the screen remains
        // composed across a boundary. For example, 11:59 gives "Bom dia", 12:00 gives "Boa tarde",
        // and 18:00 through 04:59 gives "Boa noite".
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        when (hour) {
            in 5..11 -> "Bom dia"
            in 12..17 -> "Boa tarde"
            else -> "Boa noite"
        }
    }

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight makes this column take all the leftover width, which pushes the settings and
        // avatar buttons to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = greeting, color = muted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.Bottom) {
                Text("PACTO", color = ink, fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 30.sp)
                // Only the trailing dot's alpha is animated. The word itself stays fully opaque.
                Text(".", color = acid.copy(alpha = dotAlpha), fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 30.sp)
            }
        }
        // Settings
        IconButton(
            onClick = onSettingsTap,
            modifier = Modifier.size(42.dp).background(paperWarm, androidx.compose.foundation.shape.CircleShape)
        ) {
            Icon(Icons.Filled.Settings, contentDescription = "Configurações", tint = ink, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(8.dp))
        // Avatar/perfil
        Surface(
            modifier = Modifier.size(42.dp),
            shape = androidx.compose.foundation.shape.CircleShape,
            color = acid.copy(alpha = 0.1f),
            onClick = onManageSubscription
        ) {
            // The avatar calls onManageSubscription. An 11dp inset on each side plus the 20dp icon
            // adds up to exactly the 42dp circle, which centres the icon.
            Icon(Icons.Filled.Person, contentDescription = null, tint = acid, modifier = Modifier.padding(11.dp).size(20.dp))
        }
    }
}

// =====================================================================
// SHIELD INCOMPLETE — exibido quando a VPN esta desligada
// =====================================================================

@Composable
fun ShieldIncompleteCard(onFix: () -> Unit) {
    // Shown on the home screen whenever the VPN is stopped. It lists two shield layers and ends
    // with one large fix button.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = PactoShape.card,
        color = Color.White,
        shadowElevation = PactoElevation.card
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(10.dp).background(Color(0xFFFBBF24), androidx.compose.foundation.shape.CircleShape)
                )
                Spacer(Modifier.width(8.dp))
                Text("BLOQUEIO INCOMPLETO", style = MaterialTheme.typography.labelSmall, color = Color(0xFFFBBF24), letterSpacing = 1.sp, fontWeight = FontWeight.Bold)
            }
            Text("Sua proteção ainda não está ativa", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Text("Para funcionar como uma barreira real, ative todas as camadas do escudo:", color = muted, fontSize = 12.sp, lineHeight = 16.sp)

            // Camadas do escudo
            ShieldLayerRow("Túnel DNS Local", "VPN bloqueia domínios", Icons.Filled.VpnLock, onFix)
            // Both layer rows and the bottom button call the same onFix. Tapping ATIVAR on either
            // row does exactly what the main button does.
            ShieldLayerRow("Acessibilidade", "Detecta navegação em tempo real", Icons.Filled.VisibilityOff, onFix)

            // Uses the shared gradient button at full width and 56dp high, the same size as the
            // VPN card's button.
            PremiumGradientButton(
                text = "CORRIGIR AGORA",
                onClick = onFix,
                modifier = Modifier.fillMaxWidth().height(56.dp)
            )
        }
    }
}

/**
 * A single shield layer: a tinted icon tile, a title and subtitle that take the free width, and an
 * ATIVAR text button that calls onAction.
 */
@Composable
fun ShieldLayerRow(title: String, subtitle: String, icon: androidx.compose.ui.graphics.vector.ImageVector, onAction: () -> Unit) {
    // Modifier order matters here. The 4dp vertical padding is applied before the background, so
    // it spaces the rows apart outside the tinted area. The 12dp padding comes after the
    // background, so it insets the content within it.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
            .background(AcidPale, PactoShape.cardSmall)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tile's background uses the same colour as the icon at 10% alpha.
        Box(
            modifier = Modifier.size(36.dp).background(Color(0xFFEA580C).copy(alpha = 0.1f), PactoShape.iconBg),
            contentAlignment = Alignment.Center
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color(0xFFEA580C))
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(subtitle, color = muted, fontSize = 11.sp)
        }
        TextButton(onClick = onAction) {
            Text("ATIVAR", color = acid, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shows a check or a cancel icon for each layer, based on its flag. The "ESCUDO ATIVO" header is
 * the same whatever the flags are. In this file it is reached only from vpnCard, which always
 * passes vpnEnabled = true.
 */
@Composable
fun ShieldCompleteCard(vpnEnabled: Boolean, accessibilityEnabled: Boolean) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = PactoShape.card,
        color = Color.White,
        shadowElevation = PactoElevation.card
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Shield, contentDescription = null, tint = Color(0xFF10B981), modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("ESCUDO ATIVO", style = MaterialTheme.typography.labelSmall, color = Color(0xFF10B981), letterSpacing = 1.sp, fontWeight = FontWeight.Bold)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The flag picks both the icon and its tint, so a disabled layer differs in shape
                // as well as colour.
                Icon(if (vpnEnabled) Icons.Filled.CheckCircle else Icons.Filled.Cancel, contentDescription = null, tint = if (vpnEnabled) Color(0xFF10B981) else Color(0xFFFF4B6E), modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text("VPN bloqueando domínios", color = ink, fontSize = 12.sp)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(if (accessibilityEnabled) Icons.Filled.CheckCircle else Icons.Filled.Cancel, contentDescription = null, tint = if (accessibilityEnabled) Color(0xFF10B981) else Color(0xFFFF4B6E), modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text("Acessibilidade detectando apps", color = ink, fontSize = 12.sp)
            }
        }
    }
}

// =====================================================================
// PREMIUM UI COMPONENTS
// =====================================================================

@Composable
private fun CategoryPill(label: String, color: Color = acid) {
    // The background uses the pill's own colour at 12% alpha, behind a solid dot and a label in
    // the full colour. Callers pass a colour only when it should differ from acid.
    Surface(shape = PactoShape.pill, color = color.copy(alpha = 0.12f)) {
        Row(modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(6.dp).background(color, androidx.compose.foundation.shape.CircleShape))
            Spacer(Modifier.width(4.dp))
            Text(label, style = MaterialTheme.typography.labelMedium, color = color, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
fun PremiumStreakCard(days: Int, bestDays: Int = 0, onTap: () -> Unit) {
    // Only the displayed number is animated. The milestone check, the badge and the countdown
    // below all use the raw days value, so they change at once while the number catches up.
    val animatedDays by app.tordafen.ui.components.animatedIntAsState(days)
    // True only when days is exactly one of the MILESTONES, which shows the "MARCO HOJE" flash
    // just on that day.
    val isMilestone = days in MILESTONES
    // Can be null, in which case the badge label line is left out.
    val badge = app.tordafen.ui.components.currentBadge(days)
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = PactoShape.card,
        color = Color.White,
        shadowElevation = PactoElevation.cardHero
    ) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isMilestone) {
                    app.tordafen.ui.components.MilestoneFlash(
                        text = "MARCO HOJE",
                        fontSize = 10,
                        modifier = Modifier
                    )
                    Spacer(Modifier.width(6.dp))
                }
                Text("SEQUÊNCIA DE VITÓRIAS", style = MaterialTheme.typography.labelSmall, color = muted, letterSpacing = 1.sp, fontWeight = FontWeight.Bold)
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "$animatedDays",
                    color = ink,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-1).sp
                )
                Spacer(Modifier.width(4.dp))
                Text("dias", color = muted, fontSize = 16.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(bottom = 4.dp))
            }
            // Badge atual + contagem para o proximo marco
            if (badge != null) {
                Text(
                    badge.label,
                    color = acid,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace
                )
            }
            // The countdown line is always shown, whatever the badge state.
            Text(
                app.tordafen.ui.components.nextMilestoneCountdown(days),
                color = muted,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
            // With the default of 0, the record line is hidden.
            if (bestDays > 0) {
                Text(
                    "Recorde pessoal: $bestDays dias",
                    color = muted,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
            // Only this button calls onTap. The card surface itself is not clickable.
            OutlinedButton(onClick = onTap, shape = PactoShape.pill, modifier = Modifier.fillMaxWidth().height(56.dp), border = BorderStroke(1.dp, inkLine)) {
                Text("VER HISTÓRICO", color = ink, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * The whole surface is the click target, so a tap anywhere on the card calls onClick.
 */
@Composable
fun PremiumLeaderboardCard(onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = PactoShape.card,
        color = Color.White,
        shadowElevation = PactoElevation.card
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("RANKING", style = MaterialTheme.typography.labelSmall, color = muted, letterSpacing = 1.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Surface(shape = PactoShape.pill, color = acid.copy(alpha = 0.1f)) {
                    Text("SOBE", modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), style = MaterialTheme.typography.labelSmall, color = acid, fontWeight = FontWeight.Bold)
                }
            }
            Text("Veja sua posição entre companheiros de jornada", color = ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.ArrowForward, contentDescription = null, tint = acid, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(4.dp))
                Text("Entre no ranking", color = acid, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

@Composable
fun PremiumCofrinhoCard(amount: String, title: String, subtitle: String, footer: String, onTap: () -> Unit = {}) {
    // Only the exact strings "0,00" and "0.00" count as zero. Other forms, such as "0", leave
    // isZero false, so the caller's title is shown.
    val isZero = amount == "0,00" || amount == "0.00"
    Surface(
        onClick = onTap,
        modifier = Modifier.fillMaxWidth(),
        shape = PactoShape.card,
        color = Color.White,
        shadowElevation = PactoElevation.cardHero
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.Savings, contentDescription = null, tint = acid, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("COFRINHO", style = MaterialTheme.typography.labelSmall, color = muted, letterSpacing = 1.sp, fontWeight = FontWeight.Bold)
            }
            // Dots are replaced with commas for display, so "12.50" is shown as "R$ 12,50".
            Text(
                "R$ ${amount.replace('.', ',')}",
                color = acid,
                fontSize = 32.sp,
                fontWeight = FontWeight.ExtraBold,
                letterSpacing = (-0.5).sp
            )
            Text(subtitle, color = muted, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            // While the amount is zero, this shows a fixed encouragement line instead of the
            // caller's title.
            Text(
                if (isZero) "Seu cofrinho cresce com cada dia de disciplina" else title,
                color = ink, fontSize = 13.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp
            )
            Text(footer, color = muted, fontSize = 11.sp)
        }
    }
}

@Composable
fun PremiumTrilhaCard(dto: LessonsListDto?, onTodayLessonTap: (Int) -> Unit, onLessonsTap: () -> Unit) {
    // todayItem is set only when the DTO names a day and its items contain an entry for that day.
    // For example, todayLesson 3 with an item whose day is 3 gives "DIA 3 / 30" when totalLessons
    // is 30. A null DTO, a null day or no matching item falls through to the progress summary,
    // with total defaulting to 30 and completed defaulting to 0.
    val todayDay = dto?.todayLesson
    val total = dto?.totalLessons ?: 30
    val completed = dto?.completedCount ?: 0
    val todayItem = todayDay?.let { d -> dto?.items?.firstOrNull { it.day == d } }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = PactoShape.card,
        color = acid,
        shadowElevation = PactoElevation.cardHero
    ) {
        // The inner Box paints its own brush in the card shape, so what shows is this brush rather
        // than the surface's acid colour.
        Box(modifier = Modifier.background(
            androidx.compose.ui.graphics.Brush.linearGradient(listOf(Color(0xFFFFFFFF), Color(0xFFFFFFFF))),
            PactoShape.card
        )) {
            // Declared before the column inside the Box, so the 1dp line sits at the card's top
            // edge beneath the content.
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(inkLine))
            Column(modifier = Modifier.padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(modifier = Modifier.size(6.dp).background(acid, androidx.compose.foundation.shape.CircleShape))
                    Spacer(Modifier.width(4.dp))
                    Text("TRILHA", color = acid, style = MaterialTheme.typography.labelSmall, letterSpacing = 1.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
                if (todayItem != null) {
                    Text(
                        "DIA ${todayItem.day} / ${total}",
                        color = muted, fontSize = 10.sp, letterSpacing = 0.5.sp, fontWeight = FontWeight.Bold
                    )
                    Text(
                        todayItem.title, color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        lineHeight = 22.sp, maxLines = 2
                    )
                    Spacer(Modifier.height(8.dp))
                    // The button passes the matched item's day number to the caller, not its index
                    // in the list.
                    Button(
                        onClick = { onTodayLessonTap(todayItem.day) },
                        shape = PactoShape.buttonLg,
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF142E13), contentColor = Color.White),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp)
                    ) {
                        Text("Começar lição", fontWeight = FontWeight.Bold, fontSize = 13.sp)
                        Spacer(Modifier.width(4.dp))
                        Text("→", fontWeight = FontWeight.Bold)
                    }
                } else {
                    Text(
                        "$completed / $total concluídas",
                        color = muted, fontSize = 10.sp, letterSpacing = 0.5.sp, fontWeight = FontWeight.Bold
                    )
                    Text("A jornada começa aqui", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                // Shown in both branches, so the full lesson list is always reachable from this
                // card.
                TextButton(onClick = onLessonsTap) {
                    Text("Ver todas as lições", color = ink, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
fun FreeTierUpsellCard(onUpgrade: () -> Unit) {
    // The surface and the inner button both call onUpgrade, so a tap anywhere on the card does the
    // same thing.
    Surface(
        onClick = onUpgrade,
        modifier = Modifier.fillMaxWidth(),
        shape = PactoShape.card,
        color = Color.White,
        shadowElevation = PactoElevation.card
    ) {
        Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Desbloqueie tudo", color = ink, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                Text("Calendário, conquistas, insights, 47 dias de insights", color = muted, fontSize = 12.sp)
            }
            Spacer(Modifier.width(16.dp))
            Button(onClick = onUpgrade, shape = PactoShape.buttonLg, colors = ButtonDefaults.buttonColors(containerColor = acid)) {
                Text("Ver planos", color = Color.Black, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** The large call to action, on the acid gradient. */
@Composable
fun PremiumGradientButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so its size applies. Clip precedes the background and
    // clickable, so both the gradient and the press ripple follow the rounded button shape.
    Box(
        modifier = modifier.clip(PactoShape.buttonLg).background(AcidGradient).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = Color.White, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
    }
}

/** Loads stats and lessons into the screen's state (see [HomeScreenReload]). */
suspend fun reloadData(
    api: TordaFenApi,
    ctx: Context,
    stats: MutableState<StatsDto?>,
    party: MutableState<Party?>,
    lessons: MutableState<LessonsListDto?>,
    loading: MutableState<Boolean>
) = HomeScreenReload(api, ctx, stats, party, lessons, loading).reload()

/** The VPN's state: the complete shield while it runs, else what it would block and the switch. */
@Composable
private fun vpnCard(vpnRunning: Boolean, onEnableVpn: () -> Unit, gamblingBlockEnabled: Boolean, adultBlockEnabled: Boolean) {
    val ctx = LocalContext.current
    // When the VPN runs, this shows the complete-shield card and returns early, so the "VPN off"
    // surface below is never built.
    if (vpnRunning) {
        // This secure setting lists the enabled accessibility services as one string and may be
        // null when none are enabled. The check is a substring match on this app's package name,
        // and null counts as disabled.
        val services = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)
        ShieldCompleteCard(vpnEnabled = true, accessibilityEnabled = services?.contains(ctx.packageName) == true)
        return
    }
    // Reached only while the VPN is stopped. It shows which categories would be blocked and offers
    // the switch to turn the VPN on.
    Surface(modifier = Modifier.fillMaxWidth(), shape = PactoShape.card, color = Color.White, shadowElevation = PactoElevation.card) {
        Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Filled.VpnLock, contentDescription = null, tint = blood, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("VPN DESLIGADA", style = MaterialTheme.typography.labelSmall, color = blood, letterSpacing = 1.sp, fontWeight = FontWeight.Bold)
            }
            Text("Os sites bloqueados estão liberados", color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // A pill appears only for a category whose preference is on. With both off, the
                // row is empty.
                if (gamblingBlockEnabled) CategoryPill("Apostas")
                if (adultBlockEnabled) CategoryPill("Adulto", blood)
            }
            PremiumGradientButton("ATIVAR VPN", onEnableVpn, Modifier.fillMaxWidth().height(56.dp))
        }
    }
}

/**
 * Delegates to HomeScreenSettingsSurface, passing the settings handler.
 */
@Composable
private fun adultBlockCard(onSettingsTap: () -> Unit) = HomeScreenSettingsSurface(onSettingsTap)()

/** Bets stopped by the shield so far. */
@Composable
private fun blockedAttemptsCard(@Suppress("UNUSED_PARAMETER") ctx: Context, stats: StatsDto?) {
    // Both counts show 0 until stats have loaded.
    Surface(modifier = Modifier.fillMaxWidth(), shape = PactoShape.card, color = Color.White, shadowElevation = PactoElevation.card) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("TENTATIVAS BLOQUEADAS", style = MaterialTheme.typography.labelSmall, color = muted, letterSpacing = 1.sp, fontWeight = FontWeight.Bold)
            Text("${stats?.blockedAttempts ?: 0}", color = ink, fontSize = 28.sp, fontWeight = FontWeight.ExtraBold)
            Text("${stats?.last7d ?: 0} nos últimos 7 dias", color = muted, fontSize = 12.sp)
        }
    }
}

/**
 * Delegates to PremiumLeaderboardContent, passing only the tap handler.
 */
@Composable
private fun leaderboardCard(@Suppress("UNUSED_PARAMETER") stats: StatsDto?, onTap: () -> Unit) = PremiumLeaderboardContent(onTap)()
