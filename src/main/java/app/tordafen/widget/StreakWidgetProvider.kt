package app.tordafen.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews

import app.tordafen.MainActivity
import app.tordafen.R
import app.tordafen.data.api.RetrofitClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/**
 * Shows current clean-streak day count.
 * Data fetched from stats API on each update.
 * Tapping opens the app.
 */
class StreakWidgetProvider : AppWidgetProvider() {

    /**
     * SupervisorJob keeps one failed fetch from cancelling the other widgets' fetches.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each widget id gets its own fetch and its own RemoteViews. The broadcast is kept alive
        // until every fetch has updated its widget.
        val pending = goAsync()
        val fetches = appWidgetIds.map { widgetId ->
            updateWidget(context, appWidgetManager, widgetId)
        }
        scope.launch { fetches.joinAll(); pending?.finish() }
    }

    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int
    ): Job {
        val views = RemoteViews(context.packageName, R.layout.widget_streak)

        // Tap -> open app
        val openIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // All three text views open the app when tapped.
        views.setOnClickPendingIntent(R.id.widget_streak_count, openIntent)
        views.setOnClickPendingIntent(R.id.widget_streak_label, openIntent)
        views.setOnClickPendingIntent(R.id.widget_streak_subtitle, openIntent)

        // Async fetch streak data, into a copy, since the views below may still be sent meanwhile
        @Suppress("DEPRECATION") // the copy constructor needs API 28
        val fetched = views.clone()
        val fetch = scope.launch {
            try {
                val stats = RetrofitClient.api(context).cleanStats()
                val dayCount = stats.currentStreakDays

                fetched.setTextViewText(R.id.widget_streak_count, "$dayCount")
                // Only exactly 1 is singular. 0 and 2 take the plural label.
                val label = if (dayCount == 1) "DIA LIMPO" else "DIAS LIMPOS"
                fetched.setTextViewText(R.id.widget_streak_label, label)

                appWidgetManager.updateAppWidget(widgetId, fetched)
            } catch (_: Exception) {
                // Only the count is replaced. The label keeps whatever the layout shows.
                fetched.setTextViewText(R.id.widget_streak_count, "--")
                appWidgetManager.updateAppWidget(widgetId, fetched)
            }
        }

        // This runs before the fetch finishes, so the tap targets work at once with the layout's
        // default text. The fetch then overwrites it.
        appWidgetManager.updateAppWidget(widgetId, views)
        return fetch
    }
}
