package app.tordafen

import app.tordafen.data.api.RiskWindowDto
import java.time.LocalDateTime

/**
 * The risk-hour rule, shared by [RootViewModel.checkRiskHour] and the risk notification worker:
 * now is a risk hour when one of the backend's risk windows has its weekday (ISO, 1 = Monday …
 * 7 = Sunday) and hour (0–23), in local time.
 */
fun inRiskWindow(windows: List<RiskWindowDto>, now: LocalDateTime = LocalDateTime.now()): Boolean =
    windows.any { it.weekday == now.dayOfWeek.value && it.hour == now.hour }
