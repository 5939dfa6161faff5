/*
 * Renders the scaffold body by switching on the selected tab and composing one of four screens,
 * each wired with callbacks that write state passed in by the caller. Tab changes go through
 * selectedTab, detail views through overlay, system actions through activity and the paywall
 * through model. Because selectedTab.value is read during composition, a write from any callback
 * recomposes this body with the new screen. The class keeps no state of its own, so the caller
 * owns and observes every write these callbacks make.
 */
package app.tordafen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import app.tordafen.ui.community.CommunityScreen
import app.tordafen.ui.home.HomeScreenV2
import app.tordafen.ui.lessons.LessonsScreen
import app.tordafen.ui.more.MoreScreen
import app.tordafen.ui.navigation.Tab

// Body of the main scaffold: shows the screen of the selected tab inside the scaffold padding.
internal class MainScaffoldContent(
    private val activity: MainActivity,
    private val model: RootViewModel,
    private val selectedTab: MutableState<Tab>,
    private val overlay: MutableState<Overlay>,
    private val currentTier: State<String>,
) {
    /**
     * Declared as the invoke operator so an instance can be called like a composable function
     * taking the scaffold's padding, for example content(innerPadding).
     */
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // The padding goes on the wrapping Box, so every tab's screen is laid out inside the
        // scaffold insets without applying them itself.
        Box(
            modifier = Modifier.padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only one branch is composed at a time, so switching tabs drops the previous screen's
            // composition along with any state it remembered locally.
            when (selectedTab.value) {
                Tab.Inicio -> {
                    // The callbacks only write shared state and never change the selected tab,
                    // except onLessonsTap, which switches to Trilha instead of opening an
                    // overlay. currentTier is read here, so a tier change recomposes the home
                    // screen.
                    HomeScreenV2(
                        onEnableVpn = {
                            activity.requestVpnPermission()
                        },
                        onEnableAccessibility = {
                            activity.openAccessibilitySettings()
                        },
                        onEnableDeviceAdmin = {
                            activity.requestDeviceAdmin()
                        },
                        onManageSubscription = {
                            model.openPaywall()
                        },
                        onLessonsTap = {
                            selectedTab.value = Tab.Trilha
                        },
                        onTodayLessonTap = { slug ->
                            overlay.value = Overlay.LessonDetail(slug)
                        },
                        onLeaderboardTap = {
                            overlay.value = Overlay.Leaderboard
                        },
                        onShieldFix = {
                            overlay.value = Overlay.OnboardingWizard
                        },
                        onSettingsTap = {
                            overlay.value = Overlay.Settings
                        },
                        onOpenCofre = {
                            overlay.value = Overlay.Cofre
                        },
                        plan = currentTier.value,
                    )
                }
                // onBack writes Inicio directly, so going back from this tab always lands on
                // Inicio, whichever tab was shown before; a lesson tap opens the same LessonDetail
                // overlay as the home screen's today-lesson tap.
                Tab.Trilha -> {
                    LessonsScreen(
                        onBack = {
                            selectedTab.value = Tab.Inicio
                        },
                        onTapLesson = { slug ->
                            overlay.value = Overlay.LessonDetail(slug)
                        },
                        showTopBar = true,
                    )
                }
                // Back behaves as on Trilha and returns straight to Inicio; this is the only
                // branch that opens no overlay.
                Tab.Comunidade -> {
                    CommunityScreen(
                        onBack = {
                            selectedTab.value = Tab.Inicio
                        },
                        embedded = false,
                    )
                }
                // None of these callbacks changes selectedTab, so each overlay opens while Mais
                // stays the selected tab; Cofre, Leaderboard and Settings set the same overlay
                // values as the matching callbacks on Inicio.
                Tab.Mais -> {
                    MoreScreen(
                        onPartnerTap = {
                            overlay.value = Overlay.Partner
                        },
                        onDiaryTap = {
                            overlay.value = Overlay.Diary
                        },
                        onLettersTap = {
                            overlay.value = Overlay.Letters
                        },
                        onCpfExclusionTap = {
                            overlay.value = Overlay.CpfExclusion
                        },
                        onFinancialRoadmapTap = {
                            overlay.value = Overlay.FinancialRoadmap
                        },
                        onDangerZonesTap = {
                            overlay.value = Overlay.DangerZones
                        },
                        onCofreTap = {
                            overlay.value = Overlay.Cofre
                        },
                        onLeaderboardTap = {
                            overlay.value = Overlay.Leaderboard
                        },
                        onSettingsTap = {
                            overlay.value = Overlay.Settings
                        },
                        onContactsTap = {
                            overlay.value = Overlay.Contacts
                        },
                    )
                }
            }
        }
    }
}
