/*
 * Forwards the risk-hour check to the root view model with context.
 */
package app.tordafen

import android.content.Context

fun checkRiskHour(rootVm: RootViewModel, ctx: Context) {
    rootVm.checkRiskHour(ctx)
}
