/*
 * Downloads, verifies, stages and activates signed bundles of shim and extension files, and runs a
 * trial-and-rollback cycle for each newly activated build. foreground() starts a timer on the main
 * looper that posts checks to one worker thread; check() fetches a signed JSON manifest, downloads
 * and hash-checks the zip, unpacks it into filesDir/bundles/<build> and records it as "pending".
 * activeBundle() later promotes the pending build to "active" in trial mode; confirmed() ends the
 * trial, while rollback() restores the previous build and stores a rejection that retry() can
 * clear. Almost all state lives in one SharedPreferences file keyed by build number, and cleanup()
 * deletes every bundle folder those keys do not reference.
 */
package net.valnovia.mobile

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream
import javax.net.ssl.HttpsURLConnection
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Updates {
    private const val TAG = "ValnoviaUpdates"
    private const val PREFS = "valnovia-updates"
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, the delay between checks while the app stays visible.
     */
    private const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L
    /**
     * 60 × 1024 × 1024 = 62,914,560 bytes, the largest zip size a manifest may declare.
     */
    private const val MAX_BUNDLE = 60L * 1024 * 1024
    /**
     * Lowest manifest minHost this code accepts; valid() and check() allow only 18..19, and
     * anything above 19 is reported as needing a new APK.
     */
    private const val MIN_SHIM_HOST = 18
    private val MANIFEST_URL = BuildConfig.UPDATE_BASE + "latest.json"
    /**
     * Base64 text of an X.509-encoded EC public key, which signed() parses to verify the manifest
     * signature.
     */
    private val PUBLIC_KEY = BuildConfig.UPDATE_PUBLIC_KEY
    /**
     * valid() rejects a folder unless every path here exists as a regular file.
     */
    private val REQUIRED = listOf(
        "ext/manifest.json",
        "shim/bg-shim.js",
        "shim/page-shim.js",
        "shim/bg/index.html",
        "bundle.json",
    )
    /**
     * One thread, so checks and the cleanups started by confirmed() run one after another.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read and written on the main looper by schedule() and finish(); true while a check is on the
     * worker.
     */
    private var checking = false
    /**
     * Set when a check is requested during a running one, so finish() starts the next one with no
     * delay.
     */
    private var rerun = false
    /**
     * Volatile because the worker reads it in open() and read() to stop once the app leaves the
     * foreground.
     */
    @Volatile private var visible = false
    /**
     * Incremented on every foreground change; timers and checks that carry an older value do
     * nothing.
     */
    private var generation = 0L
    private var scheduledCheck: Runnable? = null
    /**
     * Volatile so foreground(false) can disconnect the request the worker currently has open.
     */
    @Volatile private var connection: HttpsURLConnection? = null
    /**
     * elapsedRealtime() at the start of the current counted foreground stretch of a trial, or null
     * when not counting.
     */
    private var foregroundSince: Long? = null
    /**
     * Written from the worker by recordCheck(); holds the outcome of the most recent check.
     */
    @Volatile var lastCheck: CheckStatus? = null
        private set

    /**
     * type is one of "error", "current", "ready", "rollback" or "needs_apk"; remote is the
     * manifest build (0 if unknown) and local is installedBuild().
     */
    data class CheckStatus(
        val type: String,
        val time: Long,
        val remote: Long,
        val local: Long,
        val minHost: Int,
        val apkUrl: String? = null,
        val error: String? = null,
    )

    data class Pending(val build: Long, val version: String, val notes: JSONArray)
    /**
     * Stored as JSON under "rejection:<build>"; automaticRetries is the count of automatic retries
     * made before this rejection.
     */
    data class Rejection(val build: Long, val reason: String, val time: Long, val automaticRetries: Int)

    fun enabled(): Boolean = BuildConfig.UPDATE_BASE.startsWith("https://") &&
        PUBLIC_KEY.isNotEmpty()

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun root(context: Context) = File(context.filesDir, "bundles")
    private fun dir(context: Context, build: Long) = File(root(context), build.toString())
    /**
     * lastUpdateTime changes with every install or update of the APK; any failure yields 0.
     */
    private fun apkTime(context: Context): Long = try {
        @Suppress("DEPRECATION")
        context.packageManager
            .getPackageInfo(context.packageName, 0).lastUpdateTime
    } catch (e: Exception) {
        0L
    }

    /**
     * Returns the bundle folder to load, first promoting an eligible pending build into a trial,
     * so a build downloaded in the background takes effect only on a later call.
     */
    @Synchronized
    fun activeBundle(context: Context): File? {
        if (!enabled()) return null
        val p = prefs(context)
        // Bundle state from before an app install or update is dropped.
        if (p.getLong("apkTime", 0) != apkTime(context)) {
            // Clearing drops active, pending, trial and rejection keys alike; storing the new time
            // lets the next call proceed, and the unreferenced folders are deleted by the next
            // cleanup().
            p.edit().clear().putLong("apkTime", apkTime(context)).commit()
            return null
        }
        activatePending(context)
        return currentBundle(context)
    }

    fun pending(context: Context): Pending? {
        if (!enabled()) return null
        // A missing key gives build 0, which fails eligible() because it is not above
        // installedBuild().
        val build = prefs(context).getLong("pending", 0)
        val next = dir(context, build)
        return if (eligible(context, build) && valid(next)) details(context, build) else null
    }

    private fun details(context: Context, build: Long): Pending {
        val p = prefs(context)
        val next = dir(context, build)
        val manifest = runCatching { JSONObject(File(next, "bundle.json").readText()) }.getOrNull()
        val notes = runCatching { JSONArray(p.getString("notes:$build", "[]")) }.getOrDefault(JSONArray())
        // version is empty when bundle.json cannot be read or parsed.
        return Pending(build, manifest?.optString("version").orEmpty(), notes)
    }

    /** A just-installed bundle's notes, until the user sees them once. */
    fun unreadNotes(context: Context): Pending? {
        val p = prefs(context)
        val build = p.getLong("notesFor", 0)
        // Notes appear only for the active build and only after its trial has been confirmed.
        return if (
            build > 0 && build == activeBuild(context) &&
            !trial(context) && !p.getBoolean("notesShown", false)
        ) details(context, build) else null
    }

    fun acknowledgeNotes(context: Context, build: Long) {
        // Acknowledging any build other than the one with unread notes is ignored.
        if (unreadNotes(context)?.build == build) prefs(context).edit()
            .putBoolean("notesShown", true).apply()
    }

    fun trial(context: Context): Boolean = prefs(context).getBoolean("trial", false)

    /** Foreground time spent in the current trial, measured with the monotonic clock. */
    fun trialElapsed(context: Context): Long = prefs(context).getLong("trialElapsed", 0) +
        foregroundSince?.let { SystemClock.elapsedRealtime() - it }.let { it ?: 0L }

    /**
     * Accumulates trial time across foreground stretches; e.g. stored 30,000, foreground at clock
     * 1,000 and background at 6,000 saves 35,000.
     */
    fun trialForeground(context: Context, foreground: Boolean) {
        if (!trial(context)) return
        if (foreground) {
            // A repeated foreground call keeps the original start so time is not lost.
            if (foregroundSince == null) foregroundSince = SystemClock.elapsedRealtime()
        } else {
            prefs(context).edit().putLong("trialElapsed", trialElapsed(context)).apply()
            foregroundSince = null
        }
    }

    private fun rejection(context: Context, build: Long): Rejection? {
        // Returns null when no rejection is stored or its JSON lacks a field.
        prefs(context).getString("rejection:$build", null)?.let { value ->
            return runCatching {
                val item = JSONObject(value)
                Rejection(
                    build,
                    item.getString("reason"),
                    item.getLong("time"),
                    item.getInt("automaticRetries"),
                )
            }.getOrNull()
        }
        return null
    }

    fun lastRejection(context: Context): Rejection? {
        // Hides the latest rejection once its build is no newer than installedBuild().
        return rejection(context, prefs(context).getLong("rejectedLatest", 0))
            ?.takeIf { it.build > installedBuild(context) }
    }

    @Synchronized
    fun retry(context: Context, build: Long, automatic: Boolean = false): Pending? {
        val old = rejection(context, build) ?: return null
        if (trial(context) || build <= installedBuild(context) ||
            !valid(dir(context, build))
        ) return null
        if (automatic) {
            if (old.automaticRetries >= 2 ||
                System.currentTimeMillis() - old.time < 24L * 60 * 60 * 1000
            ) return null
        }
        val p = prefs(context)
        // Never replaces a newer build that is already pending.
        if (p.getLong("pending", 0) > build) return null
        // One commit, so the rejection and the pending build change together.
        val changed = p.edit().remove("rejection:$build")
            .putInt("retryCount:$build", old.automaticRetries + if (automatic) 1 else 0)
            .putLong("pending", build).commit()
        // pending() re-checks eligibility, which now passes because the rejection is gone.
        return if (changed) pending(context) else null
    }

    fun installedBuild(context: Context): Long =
        maxOf(activeBuild(context), BuildConfig.EMBEDDED_UPDATE_BUILD)

    private fun eligible(context: Context, build: Long): Boolean =
        build > installedBuild(context) && rejection(context, build) == null

    /** Starts a trial of the pending build when it is still eligible. */
    @Synchronized
    fun activatePending(context: Context, expected: Long? = null): Boolean {
        val p = prefs(context)
        if (trial(context)) return false
        val e = p.edit()
        val build = p.getLong("pending", 0)
        // With expected set, only that build may be promoted; a different pending build is left
        // untouched.
        if (expected != null && build != expected) return false
        var switched = false
        if (build > 0) {
            if (eligible(context, build) && valid(dir(context, build))) {
                // previous is what rollback() restores; notesFor marks the build whose notes
                // unreadNotes() shows after confirmation.
                e.putLong("previous", p.getLong("active", 0)).putLong("active", build)
                    .putBoolean("trial", true).putLong("trialElapsed", 0L)
                    .putLong("notesFor", build).remove("notesShown")
                switched = true
            }
            // Pending keys are removed even for an ineligible or invalid build so it is not
            // retried; a failed commit also loses the switch, which shares this editor.
            if (!e.remove("pending").remove("pendingSince").remove("urgent").commit())
                return false
        }
        return switched
    }

    fun currentBundle(context: Context): File? {
        val p = prefs(context)
        val build = p.getLong("active", 0)
        if (build <= 0) return null
        return dir(context, build).takeIf { valid(it) } ?: run {
            // An active folder that no longer validates resets active to 0 and ends any trial, so
            // callers get null.
            p.edit().putLong("active", 0).putBoolean("trial", false).commit()
            null
        }
    }

    fun activeBuild(context: Context): Long = if (enabled()) prefs(context).getLong("active", 0) else 0

    private fun recordCheck(
        context: Context,
        type: String,
        build: Long = 0,
        minHost: Int = 0,
        apkUrl: String? = null,
        error: String? = null,
    ) {
        // local is installedBuild(), so it is never below the fixed baseline.
        val local = installedBuild(context)
        lastCheck = CheckStatus(type, System.currentTimeMillis(), build, local, minHost, apkUrl, error)
        Log.i(
            TAG,
            "check url=$MANIFEST_URL remote=$build local=$local " +
                "minHost=$minHost host=19 result=${error ?: type}",
        )
    }

    fun checkNow(context: Context) {
        // Ignored while invisible; otherwise it replaces any waiting timer with one that fires at
        // once in the current generation.
        if (!enabled() || !visible) return
        scheduleLater(context.applicationContext, generation, 0)
    }

    fun foreground(context: Context, active: Boolean) {
        visible = active
        rerun = false
        // Invalidate pending timers and running checks.
        generation++
        scheduledCheck?.let(main::removeCallbacks)
        scheduledCheck = null
        // Going to the background aborts the open request, and read() also stops because visible
        // is now false.
        if (active && enabled()) schedule(context.applicationContext, generation)
        else connection?.disconnect()
    }

    private fun scheduleLater(context: Context, session: Long, delay: Long) {
        // Only one timer is kept; a new one cancels the previous.
        scheduledCheck?.let(main::removeCallbacks)
        val next = Runnable { scheduledCheck = null; schedule(context, session) }
        main.postDelayed(next, delay)
        scheduledCheck = next
    }

    private fun schedule(context: Context, session: Long) {
        if (session != generation || !visible) return
        // A request arriving during a running check is folded into one follow-up run.
        if (checking) { rerun = true; return }
        checking = true
        worker.execute {
            fun finish() {
                checking = false
                // Runs on the main looper; reschedules after six hours, or at once for a rerun,
                // unless a newer foreground() call already scheduled.
                if (visible && (session == generation || rerun)) {
                    scheduleLater(context, generation, if (rerun) 0 else CHECK_EVERY_MS)
                    rerun = false
                }
            }
            try {
                if (visible) {
                    cleanup(context)
                    check(context)
                }
            } catch (error: Exception) {
                // Failures are only recorded; the next check still gets scheduled.
                if (visible) recordCheck(
                    context,
                    "error",
                    error = if (error is JSONException) "format" else "network",
                )
            } finally {
                connection?.disconnect()
                // Cleared so a later foreground(false) does not disconnect a finished request.
                connection = null
                main.post(::finish)
            }
        }
    }

    fun confirmed(context: Context) {
        if (!trial(context)) return
        foregroundSince = null
        prefs(context).edit().putBoolean("trial", false).remove("trialElapsed").commit()
        Log.i(TAG, "bundle ${activeBuild(context)} confirmed by host and page bootstrap")
        // Runs on the worker; cleanup() then deletes the folders no longer referenced by any kept
        // key.
        worker.execute { cleanup(context) }
    }

    /** Rejects the trial build and returns to the previous one. */
    @Synchronized
    fun rollback(context: Context, reason: String, screen: String? = null): Boolean {
        if (!trial(context)) return false
        val p = prefs(context)
        val build = activeBuild(context)
        val previous = p.getLong("previous", 0)
        val elapsed = trialElapsed(context) / 1000
        // The screen address is reduced to scheme, host and path, dropping port, user info, query
        // and fragment; an unparsable address becomes empty.
        val path = screen?.let { address ->
            runCatching {
                val parsed = URI(address)
                URI(parsed.scheme, null, parsed.host, -1, parsed.path, null, null)
                    .toString()
            }.getOrNull() ?: ""
        }.orEmpty()
        foregroundSince = null
        Log.w(TAG, "rollback build=$build reason=$reason after=${elapsed}s screen=$path")
        val failure = JSONObject()
            .put("reason", reason)
            .put("time", System.currentTimeMillis())
            .put("automaticRetries", p.getInt("retryCount:$build", 0))
        return p.edit()
            .putString("rejection:$build", failure.toString())
            .putLong("rejectedLatest", build)
            .putLong("active", previous)
            .putBoolean("trial", false).remove("trialElapsed")
            .remove("notesFor").remove("notesShown")
            .commit()
    }

    @Synchronized
    private fun cleanup(context: Context) {
        val p = prefs(context)
        // E.g. active 5, previous 4, pending 0, rejectedLatest 6 keeps folders "5", "4" and "6";
        // leftover ".tmp" folders are deleted too.
        val keep = listOf("active", "previous", "pending", "rejectedLatest")
            .map { p.getLong(it, 0) }.filter { it > 0 }.map(Long::toString).toSet()
        root(context).listFiles()?.forEach { if (it.name !in keep) it.deleteRecursively() }
    }

    private fun valid(folder: File): Boolean {
        // Also requires channel "release", a build equal to the folder name and a minHost in
        // 18..19; a missing minHost defaults to Int.MAX_VALUE and fails, and a non-numeric folder
        // name throws and returns false.
        if (REQUIRED.any { !File(folder, it).isFile }) return false
        return try {
            JSONObject(File(folder, "ext/manifest.json").readText()).getString("version")
            val m = JSONObject(File(folder, "bundle.json").readText())
            m.optString("channel") == "release" && m.optLong("build") == folder.name.toLong() &&
                m.optInt("minHost", Int.MAX_VALUE) in MIN_SHIM_HOST..19
        } catch (e: Exception) {
            false
        }
    }

    private fun open(url: String): HttpsURLConnection {
        // Only addresses under the update site are opened, redirects are not followed, and any
        // status other than 200 throws IllegalStateException.
        require(url.startsWith(BuildConfig.UPDATE_BASE)) { "address outside the update site" }
        check(visible) { "App is not visible" }
        // At most one request is open at a time, tracked in connection.
        connection?.disconnect()
        val online = URL(url).openConnection() as HttpsURLConnection
        connection = online
        online.instanceFollowRedirects = false
        online.connectTimeout = 15_000
        online.readTimeout = 30_000
        online.useCaches = false
        online.setRequestProperty("Cache-Control", "no-store, no-cache")
        check(online.responseCode == 200) { "HTTP ${online.responseCode} for $url" }
        return online
    }

    private fun read(input: InputStream, limit: Long): ByteArray {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 16)
        var total = 0L
        // Throws once more than limit bytes arrive, e.g. a 5,000-byte body against a 4,096 limit,
        // and stops when the app becomes invisible.
        while (visible) {
            val count = input.read(buffer)
            if (count < 0) return out.toByteArray()
            total += count
            check(total <= limit) { "file too large" }
            out.write(buffer, 0, count)
        }
        throw IllegalStateException("App moved to background")
    }

    private fun signed(json: ByteArray, signature: String): Boolean {
        // Verifies an ECDSA signature over SHA-256 of the raw manifest bytes; a malformed key or
        // signature throws, which check() treats as untrusted.
        val der = Base64.decode(PUBLIC_KEY, Base64.DEFAULT)
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(der))
        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(key)
        verifier.update(json)
        return verifier.verify(Base64.decode(signature.trim(), Base64.DEFAULT))
    }

    /** Lowercase hex digest. */
    private fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
        // Two hex characters per byte, so the result is 64 characters for comparison with the
        // manifest's sha256.
        return digest.joinToString("") { "%02x".format(it) }
    }

    /**
     * Steps run in order: fetch and verify the manifest, reject or short-circuit by build, then
     * download, hash-check, unpack, validate and mark pending.
     */
    private fun check(context: Context) {
        if (!enabled()) return
        val json = open(MANIFEST_URL).inputStream.use { read(it, 256 * 1024) }
        val sig = open("$MANIFEST_URL.sig").inputStream.use { read(it, 4096).toString(Charsets.UTF_8) }
        val trusted = runCatching { signed(json, sig) }.getOrDefault(false)
        if (!trusted) { recordCheck(context, "error", error = "signature"); return }

        val manifest = JSONObject(json.toString(Charsets.UTF_8))
        val build = manifest.getLong("build"); val minHost = manifest.getInt("minHost")
        val p = prefs(context)
        // Fields are validated only after the signature matches.
        if (manifest.optString("channel") != "release" || build <= 0 || minHost <= 0) {
            recordCheck(context, "error", build, minHost, error = "format")
            return
        }
        if (build <= installedBuild(context)) {
            recordCheck(context, "current", build, minHost); return
        }
        val rejected = rejection(context, build)
        if (rejected != null) {
            // A rejected remote build can return to pending through an automatic retry; otherwise
            // it is reported as "rollback".
            recordCheck(context, if (retry(context, build, true) != null) "ready" else "rollback", build, minHost)
            return
        }

        if (minHost > 19) {
            val apk = manifest.optString("apkUrl")
            val safe = runCatching {
                // apkUrl is reported only when it is https with a host and no user info.
                val uri = URI(apk); uri.scheme == "https" && !uri.host.isNullOrEmpty() && uri.userInfo == null
            }.getOrDefault(false)
            recordCheck(context, "needs_apk", build, minHost, apkUrl = apk.takeIf { safe })
            return
        }
        if (minHost < MIN_SHIM_HOST) {
            recordCheck(context, "error", build, minHost, error = "legacy")
            return
        }
        if (pending(context)?.build == build) {
            recordCheck(context, "ready", build, minHost); return
        }
        // A newer build already pending outranks an older remote one.
        if (build < pending(context)?.build ?: 0L) {
            recordCheck(context, "ready", build, minHost); return
        }

        val android = manifest.getJSONObject("android")
        val expected = android.getLong("size"); val url = android.getString("url")
        if (expected <= 0 || expected > MAX_BUNDLE ||
            !url.startsWith(BuildConfig.UPDATE_BASE)
        ) { recordCheck(context, "error", build, minHost, error = "format"); return }

        // Reading with the declared size as the limit makes a longer body fail during download.
        val data = open(url).inputStream.use { read(it, expected) }
        if (data.size.toLong() != expected ||
            sha256(data) != android.getString("sha256")
        ) { recordCheck(context, "error", build, minHost, error = "integrity"); return }

        val target = dir(context, build); val temporary = File(root(context), "$build.tmp")
        temporary.deleteRecursively(); target.deleteRecursively()
        temporary.mkdirs()
        // The trailing separator stops a sibling such as "7.tmpx" from passing the prefix test.
        val prefix = temporary.canonicalPath + File.separator
        ZipInputStream(ByteArrayInputStream(data)).use { zip ->
            while (true) zip.nextEntry?.let { entry ->
                val file = File(temporary, entry.name)
                // Each entry's canonical path must stay inside the temporary folder, or unpacking
                // stops with a SecurityException.
                if (!file.canonicalPath.startsWith(prefix)) {
                    throw SecurityException("bundle entry outside its folder: ${entry.name}")
                }
                if (entry.isDirectory) file.mkdirs() else {
                    file.parentFile?.mkdirs()
                    file.outputStream().use { zip.copyTo(it) }
                }
            } ?: break
        }
        // The folder is validated after the rename, and a failure removes both copies.
        if (!temporary.renameTo(target) || !valid(target)) {
            temporary.deleteRecursively(); target.deleteRecursively()
            recordCheck(context, "error", build, minHost, error = "format"); return
        }
        val notes = manifest.optJSONArray("notes")
        // pending is written only after the folder passes valid(); the notes are saved in the same
        // asynchronous apply.
        p.edit().putLong("pending", build)
            .putString("notes:$build", notes?.toString() ?: "[]").apply()
        recordCheck(context, "ready", build, minHost)
    }
}
