/*
 * Stand-in for Android's credential service and Google's account provider behind it, as a
 * Robolectric shadow: it answers a Google ID-token request with the device's first Google account
 * and an unsigned ID token naming that account and the requested server client id.
 */
package stubs

import android.accounts.AccountManager
import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.Base64
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(CredentialManager::class)
class ShadowCredentialManager {
    /**
     * cancellationSignal is never read, so cancelling has no effect here, whereas the platform's
     * CredentialManager stops a cancelled request.
     */
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val type = GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
        val option = request.credentialOptions.firstOrNull { it.type == type }
        // The first Google account is taken with no chooser shown, unlike the real Google
        // provider, which lets the user pick an account.
        val account = AccountManager.get(context).getAccountsByType("com.google").firstOrNull()
        if (option == null || account == null) {
            executor.execute {
                callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account"))
            }
            return
        }
        val clientId = GetGoogleIdOption.createFrom(option.credentialRetrievalData).serverClientId
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val claims = JSONObject(mapOf("aud" to clientId, "email" to account.name, "sub" to account.name))
        val idToken = listOf("""{"alg":"none","typ":"JWT"}""", claims.toString(), "")
            .joinToString(".") { encoder.encodeToString(it.toByteArray()) }
        val data = GoogleIdTokenCredential.Builder().setId(account.name).setIdToken(idToken).build().data
        executor.execute { callback.onResult(GetCredentialResponse(Credential(type, data))) }
    }
}
