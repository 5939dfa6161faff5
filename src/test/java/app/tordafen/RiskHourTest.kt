/*
 * Checks that inRiskWindow matches a window only when both its ISO weekday and its hour equal the
 * given time's.
 */
package app.tordafen

import app.tordafen.data.api.RiskWindowDto
import java.time.LocalDateTime
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RiskHourTest {
    @Test
    fun aRiskHourIsAWindowOnTodaysIsoWeekdayAtThisHour() {
        val fridayAt22 = LocalDateTime.of(2026, 1, 2, 22, 30)
        assertTrue(inRiskWindow(listOf(RiskWindowDto(1, 9, 1, 0.1), RiskWindowDto(5, 22, 3, 1.0)), fridayAt22))
        // One window matches the day but not the hour, the other the hour but not the day.
        assertFalse(inRiskWindow(listOf(RiskWindowDto(5, 21, 3, 1.0), RiskWindowDto(6, 22, 3, 1.0)), fridayAt22))
        assertFalse(inRiskWindow(emptyList(), fridayAt22))
    }
}
