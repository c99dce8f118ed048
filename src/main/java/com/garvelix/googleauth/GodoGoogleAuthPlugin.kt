/*
 * Fetches a Google ID token for a Godot game through Android's Credential Manager and reports the
 * outcome to the engine as signals. The Godot-callable entry point first checks for an activity
 * and a non-empty server client id. It then builds a request that offers Google accounts without
 * auto-selection and starts an asynchronous credential fetch. Callbacks run on a dedicated
 * single-thread executor. A returned credential is unpacked into its ID token string, and any
 * failure becomes an error signal carrying a short code and a message.
 */
package com.garvelix.googleauth

import android.content.pm.PackageManager

import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.NoCredentialException

import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

import java.util.concurrent.Executors

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.SignalInfo
import org.godotengine.godot.plugin.UsedByGodot
import org.json.JSONException

class GodoGoogleAuthPlugin(godot: Godot) : GodotPlugin(godot) {

    /**
     * One worker thread, so the Credential Manager callbacks for successive sign-ins run one at a
     * time, off the calling thread.
     */
    private val callbackExecutor = Executors.newSingleThreadExecutor()

    override fun getPluginName() = "GodoGoogleAuth"

    /**
     * The success signal carries one string, the ID token. The error signal carries two: a short
     * code first, then a human-readable message, matching every emitSignal call below.
     */
    override fun getPluginSignals(): Set<SignalInfo> = mutableSetOf(
        SignalInfo("gga_sign_in_success", String::class.java),
        SignalInfo("gga_sign_in_error", String::class.java, String::class.java),
    )

    @UsedByGodot
    @Throws(PackageManager.NameNotFoundException::class, JSONException::class)
    fun gga_sign_in(serverClientId: String) {
        // Read once into a local so the null check and every later use see the same activity.
        val currentActivity = activity
        if (currentActivity == null) {
            emitSignal("gga_sign_in_error", "no_activity", "Aucune activité Android disponible.")
            return
        }
        // An empty id is rejected before any request is built, with code "no_client_id".
        if (serverClientId.isEmpty()) {
            emitSignal(
                "gga_sign_in_error",
                "no_client_id",
                "serverClientId vide (voir GoogleAuthConfig.WEB_CLIENT_ID)."
            )
            return
        }

        // Passing false to the filter offers every Google account on the device, not only ones
        // already authorized. Disabling auto-select makes the user pick an account explicitly.
        val googleIdOption = GetGoogleIdOption.Builder()
            .setServerClientId(serverClientId)
            .setFilterByAuthorizedAccounts(false)
            .setAutoSelectEnabled(false)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        // The manager and request are created fresh on each call. Only the executor is shared
        // between calls.
        val credentialManager = CredentialManager.create(currentActivity)
        credentialManager.getCredentialAsync(
            context = currentActivity,
            request = request,
            cancellationSignal = null,
            executor = callbackExecutor,
            callback = object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
                override fun onResult(result: GetCredentialResponse) {
                    handleResult(result)
                }

                override fun onError(e: GetCredentialException) {
                    // Falls back to the exception's class name when it has no message, so the
                    // message argument is never null.
                    emitSignal("gga_sign_in_error", classifyError(e), e.message ?: e.javaClass.simpleName)
                }
            },
        )
    }

    private fun handleResult(result: GetCredentialResponse) {
        val credential = result.credential
        // Only a custom credential of the Google ID-token type is accepted. Any other credential
        // yields "unexpected_credential", with its type in the message.
        if (credential is CustomCredential &&
            credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL) {
            try {
                val tokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                emitSignal("gga_sign_in_success", tokenCredential.idToken)
            } catch (e: GoogleIdTokenParsingException) {
                emitSignal("gga_sign_in_error", "parse_failed", e.message ?: "ID token illisible.")
            }
        } else {
            emitSignal("gga_sign_in_error", "unexpected_credential", "Type d'identifiant inattendu : ${credential.type}")
        }
    }

    /**
     * Three known exception kinds map to stable codes. Any other exception yields its simple class
     * name as the code, so callers should expect open-ended values here.
     */
    private fun classifyError(e: GetCredentialException): String = when (e) {
        is GetCredentialCancellationException -> "canceled"
        is NoCredentialException -> "no_credential"
        is GetCredentialInterruptedException -> "interrupted"
        else -> e.javaClass.simpleName
    }
}
