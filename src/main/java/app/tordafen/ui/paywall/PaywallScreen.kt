/*
 * Shows the subscription offer and reacts to the view model's two flows. When the subscription is
 * loaded and is active or trialing, onEntitled is called. When a checkout is ready, its url opens
 * in the browser and the model is told the url was consumed. Plan cards start a checkout for their
 * plan, and the check-again button asks the model to refresh. The skip button and the sign-out
 * button leave the paywall by other routes. All text comes from PaywallCopy.
 */
package app.tordafen.ui.paywall

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import app.tordafen.ui.theme.acid
import app.tordafen.ui.theme.blood
import app.tordafen.ui.theme.ink
import app.tordafen.ui.theme.muted
import app.tordafen.ui.theme.paper

@Composable
fun PaywallScreen(
    onEntitled: () -> Unit,
    onSkip: () -> Unit,
    model: PaywallViewModel = viewModel(),
) {
    val context = LocalContext.current
    val sub by model.sub.collectAsState()
    val checkout by model.checkout.collectAsState()

    // Only the server's answer lets the user past the paywall.
    LaunchedEffect(sub) {
        // Loading and error states give null here, so only a loaded subscription that is active or
        // trialing moves on. The effect runs again on every new sub value.
        val s = (sub as? SubState.Loaded)?.sub
        if (s != null && (s.isActive || s.isTrialing)) onEntitled()
    }
    // The checkout is the billing page in the browser; the url is consumed once opened.
    LaunchedEffect(checkout) {
        // Any checkout state other than Ready makes the effect return without opening anything.
        val ready = checkout as? CheckoutState.Ready ?: return@LaunchedEffect
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ready.url)))
        model.consumedCheckout()
    }

    Column(
        modifier = Modifier.fillMaxSize().background(paper).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The brand name is shown upper-cased above the headline.
        Text(PaywallCopy.BRAND.uppercase(), color = acid, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Text(PaywallCopy.HEADLINE_UPGRADE, color = ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 30.sp)
        Text(PaywallCopy.SUBHEAD, color = muted, fontSize = 14.sp)
        PaywallCopy.FEATURES.forEach { Text("✓  $it", color = ink, fontSize = 14.sp) }
        PlanCard(PaywallCopy.MONTHLY_TITLE, PaywallCopy.MONTHLY_PRICE, PaywallCopy.MONTHLY_DETAIL) {
            model.startCheckout(PaywallCopy.Plan.MONTHLY)
        }
        PlanCard(PaywallCopy.YEARLY_TITLE, PaywallCopy.YEARLY_PRICE, PaywallCopy.YEARLY_DETAIL) {
            model.startCheckout(PaywallCopy.Plan.YEARLY)
        }
        (sub as? SubState.Error)?.let { Text(it.message, color = blood, fontSize = 13.sp) }
        // Disabled while the subscription is loading, so repeated taps do not stack refreshes. The
        // entitlement effect above reacts to whatever the refresh returns.
        Button(
            onClick = { model.refresh() },
            enabled = sub !is SubState.Loading,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ink, contentColor = paper),
        ) { Text(PaywallCopy.CHECK_AGAIN, fontWeight = FontWeight.Bold) }
        // Skipping goes on without any subscription check.
        TextButton(onClick = onSkip, modifier = Modifier.fillMaxWidth()) {
            Text(PaywallCopy.FREE_OPTION, color = ink)
        }
        // With the session cleared, deciding the route again lands on Auth.
        TextButton(onClick = { model.logout { onEntitled() } }, modifier = Modifier.fillMaxWidth()) {
            // This option signs out and reuses onEntitled as the callback that decides the route
            // again.
            Text(PaywallCopy.ALREADY_PAID, color = acid)
        }
        Text(PaywallCopy.FOOTER, color = muted, fontSize = 11.sp)
    }
}

/**
 * The whole card is the tap target. The title takes the spare width, which pushes the price to the
 * right edge.
 */
@Composable
private fun PlanCard(title: String, price: String, detail: String, onClick: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        color = androidx.compose.ui.graphics.Color.White,
        shadowElevation = 2.dp,
    ) {
        Column(Modifier.padding(16.dp)) {
            Row {
                Text(title, color = ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text(price, color = acid, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
            }
            Text(detail, color = muted, fontSize = 12.sp)
        }
    }
}
