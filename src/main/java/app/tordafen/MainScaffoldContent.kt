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
    private val overlay: MutableState<Overlay?>,
    private val currentTier: State<String>,
) {
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // innerPadding from the scaffold keeps the tab screens clear of its bars.
        Box(
            modifier = Modifier.padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading selectedTab.value here makes a tab change recompose this box. A Tab value
            // with no branch below leaves the box empty.
            when (selectedTab.value) {
                Tab.Inicio -> {
                    // The callbacks only write shared state and never change the selected tab,
                    // except onOpenLessons, which switches to Trilha instead of opening an
                    // overlay. currentTier is read here, so a tier change recomposes the home
                    // screen.
                    HomeScreenV2(
                        onRequestVpn = {
                            activity.requestVpnPermission()
                        },
                        onOpenAccessibility = {
                            activity.openAccessibilitySettings()
                        },
                        onRequestDeviceAdmin = {
                            activity.requestDeviceAdmin()
                        },
                        onCheckStatus = {
                            model.decide()
                        },
                        onOpenLessons = {
                            selectedTab.value = Tab.Trilha
                        },
                        onOpenLesson = { slug ->
                            overlay.value = Overlay.LessonDetail(slug)
                        },
                        onOpenLeaderboard = {
                            overlay.value = Overlay.Leaderboard
                        },
                        onStartOnboarding = {
                            overlay.value = Overlay.OnboardingWizard
                        },
                        onOpenSettings = {
                            overlay.value = Overlay.Settings
                        },
                        onOpenCofre = {
                            overlay.value = Overlay.Cofre
                        },
                        currentTier = currentTier.value,
                    )
                }
                Tab.Trilha -> {
                    // Back goes to Inicio rather than to the previous tab, so Trilha reached from
                    // Mais still returns home.
                    LessonsScreen(
                        onBack = {
                            selectedTab.value = Tab.Inicio
                        },
                        onOpenLesson = { slug ->
                            overlay.value = Overlay.LessonDetail(slug)
                        },
                        embedded = false,
                    )
                }
                Tab.Comunidade -> {
                    // Back always returns to Inicio, whichever tab was selected before.
                    CommunityScreen(
                        onBack = {
                            selectedTab.value = Tab.Inicio
                        },
                        embedded = false,
                    )
                }
                Tab.Mais -> {
                    // Every entry here opens an overlay. Cofre, Leaderboard and Settings are also
                    // reachable from the home screen and set the same Overlay values.
                    MoreScreen(
                        onOpenPartner = {
                            overlay.value = Overlay.Partner
                        },
                        onOpenDiary = {
                            overlay.value = Overlay.Diary
                        },
                        onOpenLetters = {
                            overlay.value = Overlay.Letters
                        },
                        onOpenCpf = {
                            overlay.value = Overlay.CpfExclusion
                        },
                        onOpenRoadmap = {
                            overlay.value = Overlay.FinancialRoadmap
                        },
                        onOpenDangerZones = {
                            overlay.value = Overlay.DangerZones
                        },
                        onOpenCofre = {
                            overlay.value = Overlay.Cofre
                        },
                        onOpenLeaderboard = {
                            overlay.value = Overlay.Leaderboard
                        },
                        onOpenSettings = {
                            overlay.value = Overlay.Settings
                        },
                        onOpenContacts = {
                            overlay.value = Overlay.Contacts
                        },
                    )
                }
            }
        }
    }
}
