/*
 * The host's part of the sign-in job, as a game runs it: the device's Google accounts, an activity,
 * Godot loading the plug-in from the manifest and calling gga_sign_in by name. Prints the signal.
 * mvn -q test -Dtest=SignInExample -DclientId=<id> -Daccounts=<a@x.com,b@y.com>
 */
package com.garvelix.googleauth

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import java.util.concurrent.TimeUnit
import org.godotengine.godot.Godot
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SignInExample {
    @Test
    fun run() {
        val accounts = System.getProperty("accounts", "").split(',').filter { it.isNotEmpty() }
        println(signIn(System.getProperty("clientId", ""), accounts).joinToString(" "))
    }

    companion object {
        /** Returns the first signal that the plug-in emits: its name, then its arguments. */
        fun signIn(clientId: String, accounts: List<String>, withActivity: Boolean = true): List<Any?> {
            val app = RuntimeEnvironment.getApplication()
            accounts.forEach { AccountManager.get(app).addAccountExplicitly(Account(it, "com.google"), null, null) }
            val godot = Godot(if (withActivity) Robolectric.buildActivity(Activity::class.java).setup().get() else app)
            godot.call("GodoGoogleAuth", "gga_sign_in", clientId)
            return godot.signals.poll(10, TimeUnit.SECONDS) ?: error("No signal within 10 s")
        }
    }
}
