/*
 * Builds the agent app's Compose UI: one navigation graph where every route shares the same
 * slide-and-fade transitions, a light and a dark colour scheme, and the single activity that hosts
 * them. The activity gets the AgentViewModel and picks the colour scheme from its theme mode. It
 * runs a splash timer and shows queued snackbar messages. It watches lifecycle events to refresh
 * on resume and lock on stop, and provides one keypad controller to every screen below it. Screens
 * share state only through that view model, the nav controller and the keypad composition local.
 */
package com.galtatec.bridgepay.agent

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.material3.ColorScheme
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.galtatec.bridgepay.agent.ui.AgentKeypadController
import com.galtatec.bridgepay.agent.ui.AgentKeypadSheet
import com.galtatec.bridgepay.agent.ui.LocalAgentKeypad
import kotlinx.coroutines.delay
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.galtatec.bridgepay.agent.i18n.LanguageScreen
import com.galtatec.bridgepay.agent.i18n.tr
import com.galtatec.bridgepay.agent.ui.BuyBulkScreen
import com.galtatec.bridgepay.agent.ui.BuyFloatScreen
import com.galtatec.bridgepay.agent.ui.CommissionsScreen
import com.galtatec.bridgepay.agent.ui.DashboardScreen
import com.galtatec.bridgepay.agent.ui.DepositScreen
import com.galtatec.bridgepay.agent.ui.OperatorsScreen
import com.galtatec.bridgepay.agent.ui.OverridesScreen
import com.galtatec.bridgepay.agent.ui.RecruitScreen
import com.galtatec.bridgepay.agent.ui.RegisterCustomerScreen
import com.galtatec.bridgepay.agent.ui.SellFloatScreen
import com.galtatec.bridgepay.agent.ui.StatementScreen
import com.galtatec.bridgepay.agent.ui.SubAgentsScreen
import com.galtatec.bridgepay.agent.ui.SuperDashboardScreen
import com.galtatec.bridgepay.agent.ui.WithdrawScreen

/**
 * Every transition below uses this duration and easing, so changing either one changes all four
 * animations at once.
 */
private const val MOTION_MS = 300
private val ease = FastOutSlowInEasing

// Slide INTO a screen from the right (pushing forward).
private val pushEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(MOTION_MS, easing = ease)) +
        fadeIn(tween(MOTION_MS, easing = ease))
}
// The screen we leave slides out to the left.
private val pushExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(MOTION_MS, easing = ease)) +
        fadeOut(tween(MOTION_MS, easing = ease))
}
// Returning (back/up): the previous screen slides in from the left…
private val popEnter: AnimatedContentTransitionScope<NavBackStackEntry>.() -> EnterTransition = {
    slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(MOTION_MS, easing = ease)) +
        fadeIn(tween(MOTION_MS, easing = ease))
}
// …while the top screen slides out to the right.
private val popExit: AnimatedContentTransitionScope<NavBackStackEntry>.() -> ExitTransition = {
    slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(MOTION_MS, easing = ease)) +
        fadeOut(tween(MOTION_MS, easing = ease))
}

// Fintech green + amber.
val AgentGreen = Color(0xFF0F5C4D)
val AgentMint = Color(0xFF13755F)
val AgentAmber = Color(0xFFC8932A)

/**
 * Roles not passed here, such as onBackground and onSurface, keep the Material light defaults.
 */
val AgentColorsLight = lightColorScheme(
    primary = AgentGreen, onPrimary = Color.White, primaryContainer = Color(0xFFCFF3E3), onPrimaryContainer = AgentGreen,
    secondary = AgentMint, tertiary = AgentAmber,
    background = Color(0xFFF4F8F6), surface = Color.White,
    surfaceVariant = Color(0xFFE6EEEA), onSurfaceVariant = Color(0xFF5E6E66),
    outline = Color(0xFFBFCBC5), outlineVariant = Color(0xFFDDE7E2),
)
/**
 * Unlike the light scheme, this sets onBackground and onSurface explicitly. Only tertiary reuses a
 * brand colour from the light scheme.
 */
val AgentColorsDark = darkColorScheme(
    primary = Color(0xFF4ADE9B), onPrimary = Color(0xFF00321F), primaryContainer = Color(0xFF173D30), onPrimaryContainer = Color(0xFFB9F2D6),
    secondary = Color(0xFF6FD0B0), tertiary = AgentAmber,
    background = Color(0xFF0B0E0D), onBackground = Color(0xFFECF1EF),
    surface = Color(0xFF16191B), onSurface = Color(0xFFECF1EF),
    surfaceVariant = Color(0xFF23282A), onSurfaceVariant = Color(0xFF9BA8A4),
    outline = Color(0xFF333A3B), outlineVariant = Color(0xFF262B2D),
)

@Composable
fun MainScaffold(vm: AgentViewModel) {
    // Remembered so the back stack survives recomposition. It lives as long as this composition
    // does.
    val nav = rememberNavController()
    // Captured here so the settings callback can translate its message outside a composable scope.
    val ctx = LocalContext.current
    // These transitions are the defaults for every destination. Forward navigate() uses push*, and
    // popBackStack() or back uses pop*.
    NavHost(
        nav,
        startDestination = "home",
        enterTransition = pushEnter,
        exitTransition = pushExit,
        popEnterTransition = popEnter,
        popExitTransition = popExit,
    ) {
        // The dashboard is chosen from vm.isSuperAgent each time this destination composes, so
        // both roles share the "home" route.
        composable("home") { if (vm.isSuperAgent) SuperDashboardScreen(vm, nav) else DashboardScreen(vm, nav) }
        composable("commissions") { CommissionsScreen(vm, nav) }
        composable("operators") { OperatorsScreen(vm, nav) }
        composable("deposit") { DepositScreen(vm, nav) }
        composable("withdraw") { WithdrawScreen(vm, nav) }
        composable("buyfloat") { BuyFloatScreen(vm, nav) }
        composable("register_customer") { RegisterCustomerScreen(vm, nav) }
        composable("statement") { StatementScreen(vm, nav) }
        composable("sellfloat") { SellFloatScreen(vm, nav) }
        composable("subagents") { SubAgentsScreen(vm, nav) }
        composable("overrides") { OverridesScreen(vm, nav) }
        composable("buybulk") { BuyBulkScreen(vm, nav) }
        composable("recruit") { RecruitScreen(vm, nav) }
        // The callbacks are, in order: go back, handle a PIN change by queueing a translated
        // snackbar message in the view model, and open the language screen.
        composable("settings") {
            SettingsScreen(
                vm,
                { nav.popBackStack() },
                { vm.snackbar = tr(ctx, "Contact your administrator to change your PIN.") },
                { nav.navigate("language") },
            )
        }
        // Popping returns to whichever screen opened the language screen, which is settings in
        // this graph.
        composable("language") { LanguageScreen { nav.popBackStack() } }
    }
}

/** How long the splash stays up at launch. */
private const val SPLASH_MS = 1200L

/** The app's one activity: theme, keypad and snackbar host around [AgentScaffoldContent]. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so the same view model is returned after a configuration change.
        val vm = ViewModelProvider.create(this)[AgentViewModel::class]
        vm.sweepCameraTempsOnce()
        setContent {
            // SYSTEM follows the device setting and is re-read on recomposition. LIGHT and DARK
            // override it.
            val dark = when (vm.themeMode) {
                ThemeMode.SYSTEM -> isSystemInDarkTheme()
                ThemeMode.LIGHT -> false
                ThemeMode.DARK -> true
            }
            MaterialTheme(colorScheme = if (dark) AgentColorsDark else AgentColorsLight, typography = BpTypography) {
                // Remembered in the composition, so a recreated activity starts with a fresh
                // controller.
                val keypad = remember { AgentKeypadController() }
                val snack = remember { SnackbarHostState() }
                // Keyed on Unit, so it runs once each time this composition starts.
                // vm.markSplashDone() is called 1200 ms later.
                LaunchedEffect(Unit) { delay(SPLASH_MS); vm.markSplashDone() }
                // Keyed on the message: a new value restarts the effect and cancels any snackbar
                // still showing. Clearing the message only after showSnackbar returns keeps it
                // from showing twice.
                LaunchedEffect(vm.snackbar) { vm.snackbar?.let { snack.showSnackbar(it); vm.snackbar = null } }
                val owner = LocalLifecycleOwner.current
                // Keyed on the lifecycle owner, so the observer is registered again if the owner
                // changes.
                DisposableEffect(owner) {
                    // ON_RESUME fires on first start and on every return, so vm.syncLive() runs
                    // each time the activity comes to the foreground.
                    val obs = LifecycleEventObserver { _, e ->
                        if (e == Lifecycle.Event.ON_RESUME) vm.syncLive()
                        // Leaving the app (not a configuration change) locks it when biometric unlock is on; the
                        // unlock brings the keypad back only for a field that was being typed.
                        if (e == Lifecycle.Event.ON_STOP && !isChangingConfigurations && vm.biometricEnabled && vm.loggedIn) {
                            // A source is kept only if the keypad was open at stop, so after
                            // unlock the keypad can reopen for that field.
                            if (!keypad.isOpen) keypad.source = null
                            // The keypad is closed after locking, so the sheet stays hidden even
                            // though the source was kept.
                            vm.locked = true; keypad.close()
                        }
                    }
                    owner.lifecycle.addObserver(obs)
                    // Returned as the effect's disposal result, tied to the same owner and
                    // observer that were just added.
                    ObserverDisposable(owner, obs)
                }
                // Every screen inside, including the scaffold content, reads this single
                // controller through LocalAgentKeypad.
                CompositionLocalProvider(LocalAgentKeypad provides keypad) {
                    Column(Modifier.fillMaxSize()) {
                        // weight(1f) gives the content whatever height the keypad sheet leaves, so
                        // the sheet pushes content up instead of covering it.
                        Box(Modifier.weight(1f)) { AgentScaffoldContent(vm, snack, this@MainActivity)() }
                        // The sheet is hidden while locked even if the controller still reports it
                        // open.
                        if (keypad.isOpen && !vm.locked) AgentKeypadSheet(keypad)
                    }
                }
            }
        }
    }
}
