/*
 * Builds a vertically scrolling menu that sorts navigation entries into four titled white cards,
 * and each entry is a tappable row that calls one of the lambdas passed to MoreScreen. The screen
 * holds no state of its own beyond the scroll position, so the caller decides what every tap does.
 * Each card is a SectionLabel followed by a Surface whose rows are MoreItem calls separated by
 * ItemDivider, with colours, shapes and elevation taken from the theme package.
 */
package app.tordafen.ui.more

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LocalPhone
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Mail
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.tordafen.ui.theme.PactoElevation
import app.tordafen.ui.theme.PactoShape
import app.tordafen.ui.theme.acid
import app.tordafen.ui.theme.blood
import app.tordafen.ui.theme.ink
import app.tordafen.ui.theme.money
import app.tordafen.ui.theme.moneyDark
import app.tordafen.ui.theme.moneyPale
import app.tordafen.ui.theme.muted
import app.tordafen.ui.theme.mutedLight
import app.tordafen.ui.theme.paper
import app.tordafen.ui.theme.paperWarm

/**
 * Each of the ten callbacks is wired to exactly one row, but the parameter order does not follow
 * the on-screen order (onContactsTap comes last here yet its row sits in the Segurança card), so
 * adding an entry means adding both a parameter and a MoreItem call.
 */
@Composable
fun MoreScreen(
    onPartnerTap: () -> Unit,
    onDiaryTap: () -> Unit,
    onLettersTap: () -> Unit,
    onCpfExclusionTap: () -> Unit,
    onFinancialRoadmapTap: () -> Unit,
    onDangerZonesTap: () -> Unit,
    onCofreTap: () -> Unit,
    onLeaderboardTap: () -> Unit,
    onSettingsTap: () -> Unit,
    onContactsTap: () -> Unit,
) {
    // The background is applied before the padding so the paper colour also fills the 24dp side
    // margins; fillMaxSize sizes the visible viewport while verticalScroll lets the column's
    // content grow taller than it, and rememberScrollState keeps the offset across recompositions.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(paper)
            .padding(horizontal = 24.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(16.dp))
        Text("Mais", fontSize = 30.sp, fontWeight = FontWeight.ExtraBold, color = ink)
        Spacer(Modifier.height(4.dp))
        Text("Ferramentas e configurações", fontSize = 14.sp, color = muted)

        Spacer(Modifier.height(24.dp))
        SectionLabel("Ferramentas")
        Spacer(Modifier.height(8.dp))
        // The same Surface settings are repeated for all four cards, so a styling change has to be
        // made in each of them.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = PactoShape.card,
            color = Color.White,
            shadowElevation = PactoElevation.card,
        ) {
            // Dividers go only between rows, so a card with n rows has n-1 dividers and none at
            // its top or bottom edge.
            Column {
                // Icon backgrounds pair a colour at 10% alpha with the same colour at full
                // strength for the tint, while some rows use fixed literal colour pairs instead of
                // theme colours.
                MoreItem(Icons.Filled.People, "Padrinho", "Parceiro de responsabilidade", acid.copy(alpha = 0.1f), acid, onPartnerTap)
                ItemDivider()
                MoreItem(Icons.AutoMirrored.Filled.MenuBook, "Diário do Gatilho", "Seus padrões de fissura", Color(0xFFDDD6FE), Color(0xFF7C3AED), onDiaryTap)
                ItemDivider()
                MoreItem(Icons.Filled.Mail, "Cartas", "Pro futuro eu", Color(0xFFBFDBFE), Color(0xFF2563EB), onLettersTap)
                ItemDivider()
                MoreItem(Icons.Filled.VerifiedUser, "Bloquear CPF", "SIGAP — bloqueio federal", money.copy(alpha = 0.1f), money, onCpfExclusionTap)
            }
        }

        Spacer(Modifier.height(20.dp))
        SectionLabel("Financeiro")
        Spacer(Modifier.height(8.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = PactoShape.card,
            color = Color.White,
            shadowElevation = PactoElevation.card,
        ) {
            Column {
                MoreItem(Icons.Filled.Savings, "Cofrinho", "Quanto você já economizou", moneyPale, money, onCofreTap)
                ItemDivider()
                MoreItem(Icons.Filled.Timeline, "Roadmap Financeiro", "Sua jornada até a liberdade", moneyPale, moneyDark, onFinancialRoadmapTap)
            }
        }

        Spacer(Modifier.height(20.dp))
        SectionLabel("Segurança")
        Spacer(Modifier.height(8.dp))
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = PactoShape.card,
            color = Color.White,
            shadowElevation = PactoElevation.card,
        ) {
            Column {
                MoreItem(Icons.Filled.LocationOn, "Zonas de Perigo", "Alerta perto de locais perigosos", Color(0xFFFFE4CC), Color(0xFFFF6B35), onDangerZonesTap)
                ItemDivider()
                MoreItem(Icons.Filled.EmojiEvents, "Ranking", "Sua posição entre todos", acid.copy(alpha = 0.1f), acid, onLeaderboardTap)
                ItemDivider()
                MoreItem(Icons.Filled.LocalPhone, "Contatos de Emergência", "CVV 188 e outros recursos", blood.copy(alpha = 0.1f), blood, onContactsTap)
            }
        }

        Spacer(Modifier.height(20.dp))
        SectionLabel("Conta")
        Spacer(Modifier.height(8.dp))
        // This card holds a single row, so it needs neither a Column nor a divider.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = PactoShape.card,
            color = Color.White,
            shadowElevation = PactoElevation.card,
        ) {
            MoreItem(Icons.Filled.Settings, "Configurações", "VPN, acessibilidade, dados", paperWarm, muted, onSettingsTap)
        }

        // Room at the bottom so the last card can scroll clear of the bottom navigation.
        Spacer(Modifier.height(96.dp))
    }
}

/**
 * Callers pass mixed-case titles such as "Ferramentas", and Kotlin's uppercase() converts them
 * with the root locale, so they show as capitals regardless of the device language.
 */
@Composable
private fun SectionLabel(text: String) = Text(
    text.uppercase(),
    fontSize = 11.sp,
    fontWeight = FontWeight.ExtraBold,
    color = mutedLight,
    letterSpacing = 2.sp,
)

/**
 * The line starts 66dp from the card's left edge, past the 58dp taken by a row's 18dp padding plus
 * its 40dp icon box, so it leaves the icon column clear.
 */
@Composable
private fun ItemDivider() = HorizontalDivider(
    modifier = Modifier.padding(start = 66.dp),
    color = Color(0xFFF0EDEA),
)

/**
 * Draws one menu row: a tinted icon square, a bold label over a muted description, and a trailing
 * chevron, with the whole row calling onClick.
 */
@Composable
private fun MoreItem(
    icon: ImageVector,
    label: String,
    desc: String,
    iconBg: Color,
    iconTint: Color,
    onClick: () -> Unit,
) {
    // A clickable Surface makes the entire row the touch target with the ripple clipped to it, and
    // the transparent colour lets the card's white show through.
    Surface(onClick = onClick, color = Color.Transparent) {
        Row(
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .background(iconBg, PactoShape.iconBg),
                contentAlignment = Alignment.Center,
            ) {
                // A null content description makes accessibility services skip the icon and read
                // the label and description texts instead.
                Icon(icon, null, modifier = Modifier.size(22.dp), tint = iconTint)
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column all the width left after the icon box, spacer and
            // chevron, so long text wraps rather than pushing the chevron off the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(label, fontSize = 15.sp, fontWeight = FontWeight.Bold, color = ink)
                Text(desc, fontSize = 12.sp, color = muted)
            }
            Icon(Icons.Filled.ChevronRight, null, modifier = Modifier.size(20.dp), tint = mutedLight)
        }
    }
}
