/*
 * Chooses which full screen the app shows from two pieces of state owned by the caller: an overlay
 * and a route. Any overlay other than None replaces the whole screen, and each overlay's callbacks
 * switch overlayState to a neighbouring overlay or back to None. Only when no overlay is open does
 * the route decide between splash, sign-in, paywall and the tabbed Home, whose actions go to
 * rootVm. Home keeps its selected tab locally and hands it to the bottom bar, the panic button and
 * the tab content, together with overlayState and the collected tier and risk-hour flows.
 */
package app.tordafen

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import app.tordafen.ui.auth.AuthScreen
import app.tordafen.ui.coach.PanicCoachScreen
import app.tordafen.ui.cofre.CofreScreen
import app.tordafen.ui.community.CommunityScreen
import app.tordafen.ui.cpf.CpfExclusionScreen
import app.tordafen.ui.diary.CbtChallengeScreen
import app.tordafen.ui.diary.TriggerDiaryScreen
import app.tordafen.ui.financial.FinancialRoadmapScreen
import app.tordafen.ui.geofence.DangerZonesScreen
import app.tordafen.ui.leaderboard.LeaderboardScreen
import app.tordafen.ui.lessons.LessonDetailScreen
import app.tordafen.ui.lessons.LessonsScreen
import app.tordafen.ui.letters.LettersScreen
import app.tordafen.ui.navigation.Tab
import app.tordafen.ui.onboarding.OnboardingWizardScreen
import app.tordafen.ui.panic.EmergencyContactsScreen
import app.tordafen.ui.panic.PanicScreen
import app.tordafen.ui.partner.PartnerAlertsScreen
import app.tordafen.ui.partner.PartnerScreen
import app.tordafen.ui.paywall.PaywallScreen
import app.tordafen.ui.settings.CustomBlocklistScreen
import app.tordafen.ui.settings.SettingsScreen

/**
 * overlayState is both read and written here, while routeState is only read; route changes come
 * only from the rootVm calls below.
 */
@Composable
internal fun MainContent(
    activity: MainActivity,
    rootVm: RootViewModel,
    overlayState: MutableState<Overlay>,
    routeState: State<Route>,
) {
              // Na rota Auth, nenhum overlay fica aberto.
              LaunchedEffect(routeState.value) { checkAuthRoute(routeState, overlayState) }
              // The overlay check comes first, so the route content below leaves composition
              // entirely while any overlay is shown; state remembered inside it, such as the Home
              // tab, is dropped and starts fresh when the overlay closes.
              when (val overlay = overlayState.value) {
              Overlay.Panic -> {
                // Panic links to two overlays. Contacts closes straight to None, while PanicCoach
                // returns here, so the panic screen is only shown again when coming back from the
                // coach.
                PanicScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                  onOpenContacts = {
                    overlayState.value = Overlay.Contacts
                  },
                  onOpenCoach = {
                    overlayState.value = Overlay.PanicCoach
                  },
                )
              }
              Overlay.PanicCoach -> {
                PanicCoachScreen(
                  onBack = {
                    overlayState.value = Overlay.Panic
                  },
                )
              }
              Overlay.Community -> {
                CommunityScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                )
              }
              Overlay.Contacts -> {
                EmergencyContactsScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                )
              }
              // Lessons and LessonDetail form a pair: tapping a lesson stores its day in the
              // overlay value itself, and closing the detail goes back to this list.
              Overlay.Lessons -> {
                LessonsScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                  onTapLesson = { day ->
                    overlayState.value = Overlay.LessonDetail(day)
                  },
                )
              }
              is Overlay.LessonDetail -> {
                // LessonDetail is matched with is because it carries a day; overlay is the
                // smart-cast value, so day here is the one set by onTapLesson.
                LessonDetailScreen(
                  day = overlay.day,
                  onBack = {
                    overlayState.value = Overlay.Lessons
                  },
                )
              }
              Overlay.Partner -> {
                PartnerScreen(
                  onBack = {
                    overlayState.value =
                      Overlay.None
                  },
                  onOpenAlerts = {
                    overlayState.value =
                      Overlay.PartnerAlerts
                  },
                )
              }
              // PartnerAlerts returns to Partner rather than to None, the same way LessonDetail
              // returns to Lessons.
              Overlay.PartnerAlerts -> {
                PartnerAlertsScreen(
                  onBack = {
                    overlayState.value =
                      Overlay.Partner
                  },
                )
              }
              // Diary opens CbtChallenge, but closing that challenge goes to None, not back to the
              // diary.
              Overlay.Diary -> {
                TriggerDiaryScreen(
                  onBack = {
                    overlayState.value =
                      Overlay.None
                  },
                  onCbtChallenge = {
                    overlayState.value =
                      Overlay.CbtChallenge
                  },
                )
              }
              Overlay.Letters -> {
                LettersScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                )
              }
              Overlay.CpfExclusion -> {
                CpfExclusionScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                )
              }
              Overlay.Leaderboard -> {
                LeaderboardScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                )
              }
              Overlay.OnboardingWizard -> {
                // The three grant callbacks only call into activity and leave overlayState alone,
                // so the wizard stays open while the system permission or settings screens run and
                // is still shown on return.
                OnboardingWizardScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                  onGrantVpn = { activity.requestVpnPermission() },
                  onGrantAccessibility = { activity.openAccessibilitySettings() },
                  onGrantDeviceAdmin = { activity.requestDeviceAdmin() },
                )
              }
              // Opened from Settings, but its back action closes to None rather than reopening
              // Settings.
              Overlay.CustomBlocklist -> {
                CustomBlocklistScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                )
              }
              Overlay.Cofre -> {
                CofreScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                )
              }
              Overlay.CbtChallenge -> {
                CbtChallengeScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                )
              }
              Overlay.FinancialRoadmap -> {
                FinancialRoadmapScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                )
              }
              Overlay.DangerZones -> {
                DangerZonesScreen(
                  onBack = {
                    overlayState.value = Overlay.None
                  },
                )
              }
              // Settings is opened from Home or the Mais tab, but closing it shows Início, because
              // the tab state was reset while the overlay was up.
              Overlay.Settings -> {
                // onDecide clears the overlay before calling rootVm.decide(); if the overlay
                // stayed Settings, whatever route decide sets would remain hidden behind it.
                SettingsScreen(
                  onBack = {
                    overlayState.value =
                      Overlay.None
                  },
                  onDecide = {
                    overlayState.value =
                      Overlay.None
                    rootVm.decide()
                  },
                  onOpenCustomBlocklist = {
                    overlayState.value =
                      Overlay.CustomBlocklist
                  },
                )
              }
              Overlay.None -> {
                // routeState is read here, so a route change from rootVm recomposes this branch,
                // but it only has a visible effect while the overlay is None.
                when (routeState.value) {
                Route.Loading -> {
                  Splash()
                }
                Route.Auth -> {
                  AuthScreen(
                    onAuthenticated = {
                      rootVm.onAuthenticated()
                    },
                  )
                }
                Route.Paywall -> {
                  // Both paths hand the choice back to rootVm: entitlement runs decide again to
                  // pick the next route, and skipping goes to Home.
                  PaywallScreen(
                    onEntitled = {
                      rootVm.decide()
                    },
                    onSkip = {
                      rootVm.goHome()
                    },
                  )
                }
                Route.Home -> {
                  // Collected once at Home level so the FAB and the Início tab read the same
                  // values.
                  val tier =
                    rootVm.tier.collectAsState()
                  // tier and isRiskHour are passed on as State objects, not plain values, so the
                  // FAB and the tab content each read them where they use them and recompose when
                  // they change.
                  val isRiskHour =
                    rootVm.isRiskHour.collectAsState()
                  val tab =
                    remember { mutableStateOf(Tab.Inicio) }
                  val context: Context = LocalContext.current
                  // Keyed on Unit, this runs once each time Home enters composition; because any
                  // overlay takes Home out of composition, closing an overlay runs checkRiskHour
                  // again.
                  LaunchedEffect(Unit) {
                    checkRiskHour(rootVm, context)
                  }
                  // Back from another tab returns to Início instead of leaving the app.
                  BackHandler(enabled = tab.value != Tab.Inicio) {
                    // Not reached on Início: there the handler is disabled, and back goes to
                    // whichever handler or activity default comes next.
                    tab.value = Tab.Inicio
                  }
                  // MainScaffoldContent returns a function that is called with the Scaffold's
                  // inner padding, so the tab content can be laid out clear of the bottom bar.
                  Scaffold(
                    bottomBar = { MainBottomBar(tab) },
                    floatingActionButton = { MainPanicFab(tab, overlayState, isRiskHour) },
                    containerColor = BG,
                  ) { inner ->
                    MainScaffoldContent(activity, rootVm, tab, overlayState, tier)(inner)
                  }
                }
                }
              }
              }
}
