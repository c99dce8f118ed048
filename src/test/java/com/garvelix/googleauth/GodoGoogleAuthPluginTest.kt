/*
 * Runs under Robolectric so the stubbed Godot host loads the plug-in from the manifest;
 * SignInExample.signIn calls gga_sign_in and returns the first signal as its name followed by its
 * arguments, which the tests check.
 */
package com.garvelix.googleauth

import com.garvelix.googleauth.SignInExample.Companion.signIn
import java.util.Base64
import org.godotengine.godot.Godot
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GodoGoogleAuthPluginTest {
    @Test
    fun godotLoadsThePluginFromTheManifest() {
        val plugin = Godot(RuntimeEnvironment.getApplication()).plugins["GodoGoogleAuth"]
        assertTrue(plugin is GodoGoogleAuthPlugin)
    }

    @Test
    fun signInGivesTheFirstAccountsTokenForTheClientId() {
        val (name, token) = signIn("123-abc.apps", listOf("a@x.com", "b@y.com"))
        assertEquals("gga_sign_in_success", name)
        // The token is split on dots and its middle part, the unpadded base64url payload, is
        // decoded to JSON; Java's URL decoder accepts the missing padding.
        val claims = JSONObject(String(Base64.getUrlDecoder().decode((token as String).split('.')[1])))
        assertEquals("123-abc.apps", claims.getString("aud"))
        assertEquals("a@x.com", claims.getString("email"))
    }

    @Test
    fun signInErrors() {
        // take(2) compares only the signal name and its first argument, so any further arguments
        // go unchecked.
        assertEquals(listOf("gga_sign_in_error", "no_credential"), signIn("123-abc.apps", emptyList()).take(2))
        assertEquals("no_client_id", signIn("", listOf("a@x.com"))[1])
        assertEquals("no_activity", signIn("123-abc.apps", listOf("a@x.com"), withActivity = false)[1])
    }
}
