/*
 * Holds all Compose-observable state for the agent app and drives it through AgentApi. It covers
 * the auth flow (welcome, login with an optional OTP challenge, self-serve signup,
 * pending-application status), the agent and super-agent dashboards and lists, and money actions
 * gated by a step-up OTP. Every authenticated call reads the bearer `token`, which is restored
 * from Session in init or set by completeLogin. Most actions run through go, which raises busy and
 * turns exceptions into a snackbar. List loaders use loadInto for a per-list Load state, and money
 * actions use money, which stores an OTP challenge and replays it on the next attempt. Signup
 * documents are encoded to base64 off the main thread, and an epoch counter drops results from an
 * attempt that was cleared in the meantime.
 */
package com.galtatec.bridgepay.agent

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.galtatec.bridgepay.agent.data.AgentApi
import com.galtatec.bridgepay.agent.data.AgentDash
import com.galtatec.bridgepay.agent.data.AppRow
import com.galtatec.bridgepay.agent.data.Commission
import com.galtatec.bridgepay.agent.data.LoginOut
import com.galtatec.bridgepay.agent.data.LoginResult
import com.galtatec.bridgepay.agent.data.MoneyOut
import com.galtatec.bridgepay.agent.data.Operator
import com.galtatec.bridgepay.agent.data.OverrideRow
import com.galtatec.bridgepay.agent.data.Res
import com.galtatec.bridgepay.agent.data.Session
import com.galtatec.bridgepay.agent.data.StmtRow
import com.galtatec.bridgepay.agent.data.SubAgent
import com.galtatec.bridgepay.agent.data.SuperDash
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.DecimalFormat
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger

/**
 * Work launched here runs in viewModelScope, so it is cancelled when the view model is cleared;
 * only the launches that add NonCancellable keep going past that.
 */
class AgentViewModel(app: Application) : AndroidViewModel(app) {
    internal val session = Session(app)
    /**
     * Empty until init restores a saved token or completeLogin sets one; logout blanks it again,
     * and syncLive treats a blank token as logged out.
     */
    private var token = ""

    /**
     * Starts true and is cleared only at the end of the init coroutine, so the UI can hold its
     * splash until the stored session has been checked.
     */
    var loading by mutableStateOf(true); private set
    var loggedIn by mutableStateOf(false); private set
    var agentName by mutableStateOf(""); private set
    var dash by mutableStateOf<AgentDash?>(null); private set
    var commissions by mutableStateOf<List<Commission>>(emptyList()); private set
    var operators by mutableStateOf<List<Operator>>(emptyList()); private set
    /**
     * Raised by go and money around each call; overlapping calls share this one flag, so whichever
     * finishes first lowers it.
     */
    var busy by mutableStateOf(false); private set
    /**
     * The setter is public so the UI can null it after showing it; go, money and most Err branches
     * write either the server message or a fixed fallback text here.
     */
    var snackbar by mutableStateOf<String?>(null)
    /**
     * Written by registerCustomer, recruit, deposit and withdraw; nothing in this class resets it.
     */
    var lastResult by mutableStateOf<String?>(null) // success summary
    // Super-agent state
    var isSuperAgent by mutableStateOf(false); private set
    var superDash by mutableStateOf<SuperDash?>(null); private set
    var subAgents by mutableStateOf<List<SubAgent>>(emptyList()); private set

    // Per-list load state.
    enum class Load { LOADING, OK, ERROR }
    /**
     * Each list starts in LOADING and changes only through the setter lambda that its load
     * function passes to loadInto.
     */
    var commissionsState by mutableStateOf(Load.LOADING); private set
    var operatorsState by mutableStateOf(Load.LOADING); private set
    var statementState by mutableStateOf(Load.LOADING); private set
    var subAgentsState by mutableStateOf(Load.LOADING); private set
    var overridesState by mutableStateOf(Load.LOADING); private set
    var applicationsState by mutableStateOf(Load.LOADING); private set

    // One-time-PIN challenge for login.
    var otpPending by mutableStateOf(false); private set
    /**
     * A code the server may return with the challenge; verifyOtp and cancelOtp reset it to null,
     * and resendOtp replaces it only with a non-blank value.
     */
    var otpDevCode by mutableStateOf<String?>(null); private set
    var otpHint by mutableStateOf(""); private set
    /**
     * Challenge id from a LoginOut.Otp response, sent back by verifyOtp and resendOtp; it stays
     * set until cancelOtp or the next OTP response overwrites it.
     */
    private var otpChallenge = ""

    // Step-up OTP for money actions (sell/buy float, disburse, recall).
    var moneyOtpRequired by mutableStateOf(false); private set
    var moneyOtpDevCode by mutableStateOf<String?>(null); private set
    var moneyOtpHint by mutableStateOf(""); private set
    // Error from the last money call; cleared when a new call starts.
    var moneyError by mutableStateOf<String?>(null); private set
    /**
     * Non-blank only between a MoneyOut.Otp response and the next clearMoneyAuth; moneyChallenge
     * hands it to the next money call.
     */
    private var moneyOtpChallenge = ""

    // UX state (auth flow, splash, theme, biometric lock).
    var splashDone by mutableStateOf(false); private set
    enum class AuthStep { WELCOME, LOGIN, SIGNUP, STATUS }
    var authStep by mutableStateOf(AuthStep.WELCOME)
    // Self-serve signup: the debug OTP (dev/staging) and the issued agent code, both null
    // until registerStart/submit return them.
    var signupDebugOtp by mutableStateOf<String?>(null); private set
    /**
     * signupSubmit sets it to null when the server returns a blank agent_code.
     */
    var signupAgentCode by mutableStateOf<String?>(null); internal set
    internal var signupMsisdn = ""
    // Per-attempt signup id, renewed by beginFreshSignup.
    var signupSessionId by mutableStateOf(UUID.randomUUID().toString()); private set
    fun markSplashDone() { splashDone = true }
    fun goLogin() { authStep = AuthStep.LOGIN }
    fun goWelcome() { authStep = AuthStep.WELCOME }
    /**
     * Documents and the number are cleared before the form shows, so files from an earlier attempt
     * never carry over.
     */
    fun startSignup() { beginFreshSignup(); authStep = AuthStep.SIGNUP }

    // Status tracking for a pending application.
    var pendingMsisdn by mutableStateOf(""); internal set
    var pendingCode by mutableStateOf(""); internal set
    /**
     * Plain string states rather than an enum; checkStatus writes the server's status and falls
     * back to "pending" when it is blank.
     */
    var statusState by mutableStateOf("pending"); internal set
    var statusNote by mutableStateOf(""); private set
    var statusError by mutableStateOf<String?>(null); private set
    /**
     * Guards checkStatus so only one status request is in flight at a time.
     */
    var statusChecking by mutableStateOf(false); private set
    // Agent code to pre-fill on the login screen.
    var loginPrefillCode by mutableStateOf("")
        private set

    var themeMode by mutableStateOf(ThemeMode.SYSTEM); private set
    var biometricEnabled by mutableStateOf(false); private set
    /**
     * Set true in init when a saved session is restored with biometrics enabled; unlock clears it,
     * and syncLive does nothing while it is true.
     */
    var locked by mutableStateOf(false)

    /**
     * Order matters here: biometricEnabled is read before the token check because `locked` is
     * derived from it. The saved pending application is consulted only when no session was
     * restored.
     */
    init {
        viewModelScope.launch {
            themeMode = themeModeOf(session.themeMode())
            biometricEnabled = session.biometric()
            // Resume an existing session.
            val t = session.token()
            if (!t.isNullOrBlank()) {
                token = t
                // The dashboard call doubles as a token check. Ok restores the session; Err wipes
                // the stored session and falls through to the logged-out path.
                when (val r = AgentApi.dashboard(token)) {
                    is Res.Ok -> {
                        dash = r.data; agentName = r.data.agentCode; loggedIn = true
                        locked = biometricEnabled
                        val sd = AgentApi.superDashboard(token)
                        // Super-agent status is inferred from whether the super dashboard call
                        // succeeds; any error leaves the user a plain agent.
                        if (sd is Res.Ok) { isSuperAgent = true; superDash = sd.data }
                    }
                    is Res.Err -> session.clear()
                }
            }
            // Returning early means a logged-in user never lands on the status screen, even when a
            // pending application is still stored.
            if (loggedIn) { loading = false; return@launch }
            // Logged-out: resume a saved application if one exists.
            val pm = session.pendingMsisdn()
            if (!pm.isNullOrBlank()) {
                pendingMsisdn = pm
                // A saved number without a saved code still opens the status screen, with an empty
                // code.
                pendingCode = session.pendingCode() ?: ""
                authStep = AuthStep.STATUS
            }
            loading = false
        }
    }

    // === Self-serve signup ===
    // Encoded KYC documents by key; kept in memory only.
    val signupDocs = mutableStateMapOf<String, String>()
    // Per-document flags: still being encoded, and failed to read/encode; keyed like signupDocs.
    private val docPrep = mutableStateMapOf<String, Boolean>()
    private val docFail = mutableStateMapOf<String, Boolean>()
    /**
     * Compared with `== true`, so a key that was never added reads as false.
     */
    fun isDocPreparing(key: String) = docPrep[key] == true
    fun isDocUnreadable(key: String) = docFail[key] == true
    // Documents rejected by the server and the matching error text; cleared on a fresh signup.
    var signupDocError by mutableStateOf<String?>(null); private set
    var signupRejectedDocs by mutableStateOf<Set<String>>(emptySet()); private set
    // Bumped whenever the documents are cleared, so late results of an older attempt are dropped.
    private val signupEpoch = AtomicInteger(0)

    // Drops a retaken document from the rejected set; clears the error once none remain.
    private fun acceptDocRetake(key: String) {
        if (key !in signupRejectedDocs) return
        signupRejectedDocs = signupRejectedDocs - key
        if (signupRejectedDocs.isEmpty()) signupDocError = null
    }
    /**
     * Replaces the rejected set instead of merging into it, using the keys rejectedDocKeys finds
     * in the message. The error text is kept only if at least one key matched, so an unrecognised
     * message leaves no document error. The caller gets the keys back.
     */
    fun markDocsRejected(message: String): Set<String> {
        val keys = rejectedDocKeys(message)
        signupRejectedDocs = keys
        signupDocError = message.takeIf { keys.isNotEmpty() }
        return keys
    }
    fun clearSignupDocs() {
        // The epoch is bumped before the maps are emptied, so any encoding still in flight sees a
        // changed epoch and drops its result instead of writing into the new attempt.
        signupEpoch.incrementAndGet()
        signupDocs.clear(); docPrep.clear(); docFail.clear()
        signupDocError = null; signupRejectedDocs = emptySet()
        sweepCameraTemps()
    }

    /** Encodes a picked or captured document photo in the background and stores it under
     *  [key]; [tmp], if given, is the camera temp file to delete afterwards. */
    fun ingestSignupDoc(key: String, uri: Uri, tmp: Uri? = null) {
        // The current generation lets a result that arrives after the docs were cleared be dropped.
        val epoch = signupEpoch.get()
        // The flags are set on the main thread before launching, so the UI shows progress at once;
        // resetting docFail lets a retake clear an earlier read failure.
        docPrep[key] = true; docFail[key] = false
        viewModelScope.launch {
            // uriToJpegB64 catches every Throwable and returns null, so `.also` always reaches the
            // temp-file delete, whether or not encoding worked.
            val b64 = withContext(Dispatchers.IO) { uriToJpegB64(uri).also { deleteCameraTemp(tmp) } }
            // For example, epoch 3 is captured here, clearSignupDocs bumps the counter to 4, and
            // this result is dropped; docPrep was already emptied by the clear.
            if (signupEpoch.get() != epoch) return@launch
            docPrep[key] = false
            // On failure, a document stored earlier under the same key is left in signupDocs; only
            // docFail marks the new read as failed.
            if (b64 == null) docFail[key] = true
            else { signupDocs[key] = b64; acceptDocRetake(key) }
        }
    }

    /**
     * Encodes a captured signup document to base64 JPEG off the main thread
     * and always removes the camera temp file afterwards.
     */
    private fun ingestSignupDoc(epoch: Int, key: String, uri: Uri, tmp: Uri) {
        viewModelScope.launch {
            val b64 = try {
                withContext(NonCancellable + Dispatchers.IO) { uriToJpegB64(uri) }
            } finally {
                withContext(NonCancellable + Dispatchers.IO) { deleteCameraTemp(tmp) }
            }
            // A signup reset since launch makes this result stale.
            if (epoch != signupEpoch.get()) return@launch
            if (b64 != null) {
                signupDocs[key] = b64
                acceptDocRetake(key)
            } else {
                docFail[key] = true
            }
            docPrep[key] = false
        }
    }

    /** Creates a FileProvider URI under cache/docs/ for the camera to write a capture to. */
    fun newCameraCaptureUri(): Uri {
        // The file itself is not created here, only named from the current millis; mkdirs makes
        // sure cache/docs exists before the camera writes.
        val app = getApplication<Application>()
        val dir = File(app.cacheDir, CAMERA_TMP_DIR).apply { mkdirs() }
        val f = File(dir, "kyc_${System.currentTimeMillis()}.jpg")
        // The authority is the package name plus ".fileprovider", so the manifest's provider must
        // declare that authority and expose the cache/docs directory.
        return FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", f)
    }
    /** Deletes a discarded camera shot. */
    fun discardCameraCapture(uri: Uri?) {
        if (uri == null) return
        // NonCancellable lets the delete finish even if viewModelScope is cancelled while it runs.
        viewModelScope.launch(NonCancellable + Dispatchers.IO) { deleteCameraTemp(uri) }
    }
    /** Deletes leftover capture files in cache/docs/. */
    fun sweepCameraTemps() {
        val dir = File(getApplication<Application>().cacheDir, CAMERA_TMP_DIR)
        // The directory path is resolved on the calling thread; the sweep itself runs on IO and is
        // not cancelled with the scope.
        viewModelScope.launch(NonCancellable + Dispatchers.IO) { sweepCameraTemps(dir) }
    }
    // Sweeps orphaned captures at most once per view model.
    private var sweptOrphanTemps = false
    /**
     * The flag is set before the sweep is launched, so a second call returns at once even while
     * the first sweep is still running.
     */
    fun sweepCameraTempsOnce() {
        if (sweptOrphanTemps) return
        sweptOrphanTemps = true
        sweepCameraTemps()
    }

    /** Deletes the capture in cache/docs/ named by the URI's last path segment. */
    private fun deleteCameraTemp(uri: Uri?) {
        // Only the bare file name is kept and joined to cache/docs, whatever the URI's authority
        // or path. For example, a URI ending in docs/kyc_123.jpg resolves to
        // cache/docs/kyc_123.jpg. A null URI or a blank name returns without deleting anything.
        val name = uri?.lastPathSegment?.substringAfterLast('/')?.takeIf { it.isNotBlank() } ?: return
        try { File(File(getApplication<Application>().cacheDir, CAMERA_TMP_DIR), name).delete() } catch (e: Exception) {}
    }
    /** Decodes the image downsampled to at most about 1280px per side, re-encodes it as
     *  JPEG and returns it as base64; null if it can't be read or decoded. */
    private fun uriToJpegB64(uri: Uri): String? = try {
        val resolver = getApplication<Application>().contentResolver
        // A provider that returns no stream yields null, the same as a read failure.
        val bytes = resolver.openInputStream(uri)?.use { it.readBytes() } ?: return null
        // Two-pass decode: the bounds-only probe reads the size without allocating pixels, then
        // the power-of-two sample is picked.
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, probe)
        var sample = 1
        // Example: a 4000x3000 image tries sample 1 (4000), then 2 (2000), then 4 (1000x750), and
        // stops there. If the probe fails, the sizes stay negative, sample stays 1, and the real
        // decode returns null.
        while (probe.outWidth / sample > 1280 || probe.outHeight / sample > 1280) sample *= 2
        val bmp = BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample },
        ) ?: return null
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 82, out)
        // NO_WRAP gives a single-line base64 string with no embedded newlines.
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    } catch (t: Throwable) {
        null    // unreadable/corrupt file or bitmap OOM
    }

    fun signupStart(msisdn: String, businessName: String, onOtp: () -> Unit) = go("Could not send code") {
        // onOtp runs only on success; on Err the caller stays where it is and the message goes to
        // the snackbar.
        when (val r = AgentApi.registerStart(msisdn, businessName)) {
            is Res.Ok -> {
                // Documents collected for a different number no longer apply.
                if (signupMsisdn.isNotBlank() && msisdn != signupMsisdn) {
                    clearSignupDocs()
                }
                signupMsisdn = msisdn
                // A blank, absent or JSON null debug_otp is stored as null rather than as a string.
                signupDebugOtp = if (r.data.isNull("debug_otp")) null else r.data.optString("debug_otp").ifBlank { null }
                onOtp()
            }
            is Res.Err -> snackbar = r.message
        }
    }

    /**
     * The Ok response may nest its fields under "data" or put them at the top level; both shapes
     * are read. Err results are routed by code: OTP rejection, document rejection, or the generic
     * snackbar.
     */
    fun signupSubmit(body: JSONObject, onDocsRejected: (String) -> Unit, onOtpRejected: (String) -> Unit, onDone: () -> Unit) =
        go("Registration failed") {
            when (val r = AgentApi.register(body)) {
                is Res.Ok -> {
                    val d = r.data.optJSONObject("data") ?: r.data
                    val code = d.optString("agent_code")
                    // signupAgentCode becomes null for a blank code, while pendingCode keeps the
                    // empty string.
                    signupAgentCode = code.ifBlank { null }
                    pendingMsisdn = signupMsisdn
                    pendingCode = code
                    statusState = "pending"
                    // Persisting the pending number and code is what lets init reopen the status
                    // screen on the next launch.
                    session.setPending(signupMsisdn, code)
                    onDone()
                }
                is Res.Err -> when {
                    r.code == OTP_ERROR_CODE -> onOtpRejected(r.message)
                    r.code in DOC_ERROR_CODES -> onDocsRejected(r.message)
                    else -> snackbar = r.message
                }
            }
        }

    // Refreshes the status of the pending application.
    fun checkStatus() = viewModelScope.launch {
        // Returns when there is no number to check or a check is already running; statusChecking
        // is set before the first suspension, so two quick calls cannot both pass.
        if (pendingMsisdn.isBlank() || statusChecking) return@launch
        statusChecking = true
        try {
            // A thrown call sets the error and returns; the outer finally still lowers
            // statusChecking.
            val r = try {
                AgentApi.registerStatus(pendingMsisdn)
            } catch (e: Exception) {
                statusError = "Could not check your application status."
                return@launch
            }
            try {
                if (r is Res.Err) {
                    statusError = r.message
                } else {
                    // Any result that is not Res.Err is read as Res.Ok here.
                    val root = (r as Res.Ok).data
                    val d = root.optJSONObject("data") ?: root
                    statusError = null
                    statusState = d.optString("status").ifBlank { "pending" }
                    d.optString("agent_code").let {
                        // A JSON false comes back from optString as the string "false", so it is
                        // treated the same as an absent field; a real code also replaces the
                        // persisted one.
                        if (it.isNotBlank() && it != "false") { pendingCode = it; session.setPending(pendingMsisdn, it) }
                    }
                    d.optString("review_note").let { statusNote = if (it.isBlank() || it == "false") "" else it }
                }
            } catch (e: Exception) {
                statusError = "Could not check your application status."
            }
        } finally {
            statusChecking = false
        }
    }

    /**
     * Carries the pending agent code over to the login screen.
     */
    fun signInFromStatus() { loginPrefillCode = pendingCode; authStep = AuthStep.LOGIN }
    /**
     * reapply and startOver differ only in the step they end on; both launch a coroutine because
     * clearPending suspends.
     */
    fun reapply() = viewModelScope.launch { clearPending(); beginFreshSignup(); authStep = AuthStep.SIGNUP }
    fun startOver() = viewModelScope.launch { clearPending(); beginFreshSignup(); authStep = AuthStep.WELCOME }
    // A fresh attempt gets a new signup id and empty documents.
    private fun beginFreshSignup() {
        // A new UUID plus a blank number; because the number is blank, signupStart will not clear
        // documents for it again.
        signupSessionId = UUID.randomUUID().toString()
        signupMsisdn = ""
        clearSignupDocs()
    }
    /**
     * Clears both the persisted pending application and its in-memory mirror, and returns the
     * status fields to their defaults.
     */
    private suspend fun clearPending() {
        session.clearPending(); pendingMsisdn = ""; pendingCode = ""
        statusState = "pending"; statusNote = ""; statusError = null
    }

    /**
     * The UI state changes immediately; the persisted value is written afterwards in a coroutine.
     */
    fun selectTheme(m: ThemeMode) { themeMode = m; viewModelScope.launch { session.setThemeMode(key(m)) } }
    fun setBiometric(e: Boolean) { biometricEnabled = e; viewModelScope.launch { session.setBiometric(e) } }
    fun unlock() { locked = false }

    /**
     * Only exceptions reach the catch, since Err results are handled inside b. A null err makes
     * failures silent, which the background refreshes rely on.
     */
    private fun go(err: String?, b: suspend () -> Unit) = viewModelScope.launch {
        busy = true
        try { b() } catch (e: Exception) { err?.let { snackbar = it } } finally { busy = false }
    }

    // Step-up OTP state, kept separate from login OTP.
    fun clearMoneyAuth() {
        // Called after a completed money action and on inactive-account errors; it is public so
        // the UI can also dismiss a pending step-up.
        moneyOtpRequired = false; moneyOtpChallenge = ""; moneyOtpDevCode = null; moneyOtpHint = ""
        moneyError = null
    }
    // The challenge a money call should replay (null when no OTP gate is active).
    fun moneyChallenge(): String? = moneyOtpChallenge.ifBlank { null }

    /**
     * The call lambda reads moneyChallenge() each time it runs. A first attempt therefore sends no
     * challenge, and a retry after an Otp response sends the stored challenge along with the
     * user's code. Other Err codes keep the challenge so the retry can reuse it.
     */
    private fun money(err: String, call: suspend () -> Res<MoneyOut>, done: suspend () -> Unit) =
        viewModelScope.launch {
            busy = true; moneyError = null
            try {
                val r = call()
                // clearMoneyAuth runs before done, so the refresh and callback run with the OTP
                // gate already lowered.
                if (r is Res.Ok) when (val o = r.data) {
                    is MoneyOut.Done -> { clearMoneyAuth(); done() }
                    is MoneyOut.Otp -> {
                        moneyOtpChallenge = o.challengeId; moneyOtpDevCode = o.devCode
                        moneyOtpHint = o.hint; moneyOtpRequired = true
                    }
                } else if (r is Res.Err) {
                    // Account not active: drop the challenge, show the message and refresh.
                    if (r.code == "kyc_pending" || r.code == "entity_inactive") {
                        // loadDashboard launches its own coroutine, so this branch does not wait
                        // for the refresh.
                        clearMoneyAuth(); snackbar = r.message; loadDashboard()
                    } else {
                        // The message is shown inline, and any challenge is kept for the retry.
                        moneyError = r.message
                    }
                }
            } catch (e: Exception) { moneyError = err } finally { busy = false }
        }

    /**
     * apply runs before set(OK), so the data is in place when the state flips; on Err or an
     * exception the previous list is kept and only the state becomes ERROR.
     */
    private fun <T : Any> loadInto(set: (Load) -> Unit, call: suspend () -> Res<T>, apply: (T) -> Unit) =
        viewModelScope.launch {
            set(Load.LOADING)
            try {
                when (val r = call()) {
                    is Res.Ok -> { apply(r.data); set(Load.OK) }
                    is Res.Err -> set(Load.ERROR)
                }
            } catch (e: Exception) {
                set(Load.ERROR)
            }
        }

    fun login(agentCode: String, msisdn: String, pin: String) = go("Login failed") {
        // The device id from Session goes along with the credentials.
        when (val r = AgentApi.login(agentCode, msisdn, pin, session.deviceId())) {
            is Res.Ok -> when (val o = r.data) {
                is LoginOut.Done -> completeLogin(o.result)
                is LoginOut.Otp -> {
                    otpChallenge = o.challengeId
                    otpDevCode = o.devCode
                    otpHint = o.hint
                    otpPending = true
                }
            }
            is Res.Err -> if (r.code == "application_pending" || r.code == "application_rejected") {
                // Application not yet approved: show its status.
                pendingMsisdn = msisdn
                // The pending code comes from what the user typed, not from the server.
                pendingCode = agentCode
                session.setPending(pendingMsisdn, pendingCode)
                authStep = AuthStep.STATUS
                // checkStatus runs in its own coroutine, so go lowers busy before the status
                // arrives.
                checkStatus()
            } else snackbar = r.message
        }
    }

    fun verifyOtp(code: String) = go("Verification failed") {
        // Replays the challenge id stored by login; on success the OTP screen closes before
        // completeLogin runs.
        when (val r = AgentApi.otpVerify(otpChallenge, code)) {
            is Res.Ok -> { otpPending = false; otpDevCode = null; completeLogin(r.data) }
            is Res.Err -> snackbar = r.message
        }
    }

    fun resendOtp() = go("Could not resend") {
        // If a data object exists, its dev_code is used even when empty, and the top-level field
        // is read only when there is no data object; a blank result leaves the old code in place.
        when (val r = AgentApi.otpResend(otpChallenge)) {
            is Res.Ok -> { (r.data.optJSONObject("data")?.optString("dev_code") ?: r.data.optString("dev_code")).let { if (it.isNotBlank()) otpDevCode = it }; snackbar = "Code resent" }
            is Res.Err -> snackbar = r.message
        }
    }

    /**
     * Local only; no request is sent to the server.
     */
    fun cancelOtp() { otpPending = false; otpChallenge = ""; otpDevCode = null }

    /**
     * The token is set before the loads because every loader reads it; session.save is what init
     * restores on the next launch. Super status comes from the login result here rather than from
     * probing the super dashboard.
     */
    private suspend fun completeLogin(res: LoginResult) {
        token = res.token; agentName = res.name; isSuperAgent = res.isSuper
        session.save(token); loggedIn = true
        clearPending()                                              // a real login supersedes any resume
        loadDashboard(); if (isSuperAgent) loadSuper()
    }

    /**
     * Passes null as the error text, so thrown errors are silent as well.
     */
    fun loadDashboard() = go(null) {
        when (val r = AgentApi.dashboard(token)) {
            is Res.Ok -> dash = r.data
            is Res.Err -> Unit   // keep the last dashboard on failure
        }
    }

    /**
     * loadOperators, loadStatement, loadSubAgents, loadOverrides and loadApplications follow the
     * same pattern: the setter lambda drives the Load state, and the apply lambda stores the list.
     */
    fun loadCommissions() = loadInto({ commissionsState = it }, { AgentApi.commissions(token) }) { commissions = it }

    fun loadOperators() = loadInto({ operatorsState = it }, { AgentApi.operators(token) }) { operators = it }

    fun loadStatement() = loadInto({ statementState = it }, { AgentApi.statement(token) }) { statement = it }

    fun loadSuper() = go(null) {
        when (val r = AgentApi.superDashboard(token)) {
            is Res.Ok -> superDash = r.data
            is Res.Err -> Unit   // keep the last good snapshot on a failed refresh
        }
        // Runs whether the super dashboard call succeeded or not.
        loadSubAgents()
    }

    fun loadSubAgents() = loadInto({ subAgentsState = it }, { AgentApi.subAgents(token) }) { subAgents = it }

    var overrides by mutableStateOf<List<OverrideRow>>(emptyList()); private set
    fun loadOverrides() = loadInto({ overridesState = it }, { AgentApi.overrides(token) }) { overrides = it }

    var applications by mutableStateOf<List<AppRow>>(emptyList()); private set
    // Recruit-a-sub-agent is in the app (submit-for-review); success refreshes the list.
    fun loadApplications() = loadInto({ applicationsState = it }, { AgentApi.applications(token) }) { applications = it }

    var statement by mutableStateOf<List<StmtRow>>(emptyList()); private set

    fun registerCustomer(msisdn: String, name: String, idNumber: String, pin: String, ok: () -> Unit) = go("Registration failed") {
        when (val r = AgentApi.registerCustomer(token, msisdn, name, idNumber, pin)) {
            is Res.Ok -> { lastResult = "Customer $name registered."; ok() }
            is Res.Err -> snackbar = r.message
        }
    }

    /**
     * Called first with otpCode null; if the server asks for a step-up, the UI calls again with
     * the code, and the stored challenge is added automatically. sellFloat, disburse, recall and
     * buyFloat all take this path.
     */
    fun sellFloat(amount: Double, pin: String, otpCode: String? = null, ok: () -> Unit) = money("Sell float failed",
        { AgentApi.sellFloat(token, amount, pin, moneyChallenge(), otpCode) }) { loadDashboard(); ok() }

    /**
     * Goes through go instead of money, so it has no step-up OTP and reports errors through the
     * snackbar.
     */
    fun buyBulk(amount: Double, ok: () -> Unit) = go("Bulk purchase failed") {
        when (val r = AgentApi.buyBulk(token, amount)) {
            is Res.Ok -> { loadSuper(); ok() }; is Res.Err -> snackbar = r.message
        }
    }

    fun disburse(subAgentId: Int, amount: Double, pin: String, otpCode: String? = null, ok: () -> Unit) = money("Disburse failed",
        { AgentApi.disburse(token, subAgentId, amount, pin, moneyChallenge(), otpCode) }) { loadSuper(); ok() }

    fun recall(subAgentId: Int, amount: Double, pin: String, otpCode: String? = null, ok: () -> Unit) = money("Recall failed",
        { AgentApi.recall(token, subAgentId, amount, pin, moneyChallenge(), otpCode) }) { loadSuper(); ok() }

    // Recruits a sub-agent; the application is submitted for review.
    fun recruit(
        businessName: String, applicantName: String, msisdn: String, regNo: String,
        kraPin: String, idNumber: String, starterFloat: Double, ok: () -> Unit,
    ) = go("Recruit failed") {
        // On success the applications list is reloaded before ok runs.
        when (val r = AgentApi.recruit(token, businessName, applicantName, msisdn,
            regNo, kraPin, idNumber, starterFloat)) {
            is Res.Ok -> { lastResult = "Application submitted for review."; loadApplications(); ok() }
            is Res.Err -> snackbar = r.message
        }
    }

    fun deposit(customer: String, amount: Double, ok: () -> Unit) = go("Deposit failed") {
        // The Double argument resolves to the companion formatter, not the private money runner. A
        // missing data object or commission shows as 0.0.
        when (val r = AgentApi.deposit(token, customer, amount)) {
            is Res.Ok -> { lastResult = "Deposited. Commission ${money((r.data.optJSONObject("data"))?.optDouble("commission") ?: 0.0)}"; loadDashboard(); ok() }
            is Res.Err -> snackbar = r.message
        }
    }

    fun withdraw(customer: String, amount: Double, customerPin: String, ok: () -> Unit) = go("Withdrawal failed") {
        // The customer PIN is passed to the server; the commission is formatted the same way as in
        // deposit.
        when (val r = AgentApi.withdraw(token, customer, amount, customerPin)) {
            is Res.Ok -> { lastResult = "Paid out. Commission ${money((r.data.optJSONObject("data"))?.optDouble("commission") ?: 0.0)}"; loadDashboard(); ok() }
            is Res.Err -> snackbar = r.message
        }
    }

    fun buyFloat(amount: Double, pin: String, otpCode: String? = null, ok: () -> Unit) = money("Float purchase failed",
        { AgentApi.buyFloat(token, amount, pin, moneyChallenge(), otpCode) }) { loadDashboard(); ok() }

    /**
     * On success the operators list is reloaded before ok runs.
     */
    fun addOperator(name: String, msisdn: String, pin: String, ok: () -> Unit) = go("Could not add") {
        when (val r = AgentApi.operatorAdd(token, name, msisdn, pin)) {
            is Res.Ok -> { loadOperators(); ok() }; is Res.Err -> snackbar = r.message
        }
    }

    // Silent refresh, only for a live, unlocked session; failures keep the last data.
    fun syncLive() = viewModelScope.launch {
        // No busy flag and no snackbar are involved; any Err keeps the last snapshot.
        if (!loggedIn || locked || token.isBlank()) return@launch
        when (val r = AgentApi.dashboard(token)) { is Res.Ok -> dash = r.data; else -> Unit }
        if (isSuperAgent) when (val r = AgentApi.superDashboard(token)) { is Res.Ok -> superDash = r.data; else -> Unit }
    }

    fun logout() = viewModelScope.launch {
        // session.clear suspends, which is why this runs in a coroutine; the stored session is
        // cleared before the in-memory token and flags.
        session.clear(); token = ""; loggedIn = false; dash = null
    }

    companion object {
        /**
         * Grouping separators with exactly two decimals; DecimalFormat built this way uses the
         * default locale's symbols.
         */
        private val fmt = DecimalFormat("#,##0.00")
        /** Server error codes for a rejected OTP and for document/KYC rejections. */
        const val OTP_ERROR_CODE = "otp_invalid"
        /**
         * signupSubmit routes an Err whose code is in this set to onDocsRejected.
         */
        val DOC_ERROR_CODES = setOf("kyc_incomplete", "document_rejected")
        /**
         * Shared by newCameraCaptureUri, deleteCameraTemp and both sweeps, so all of them work on
         * the same cache subdirectory.
         */
        private const val CAMERA_TMP_DIR = "docs"

        /**
         * For example, 1234.5 formats as "KES 1,234.50" under a locale that uses a comma for
         * grouping and a dot for decimals.
         */
        fun money(v: Double, cur: String = "KES") = "$cur ${fmt.format(v)}"
    }
}
