/*
 * Gets an auth token by blocking and pairs it with its account in a UserAuthentication, or returns
 * null.
 */
package lv.inbox.v2.compat

import android.accounts.Account
import android.accounts.AccountManager
import lv.inbox.v2.rest.UserAuthentication

fun AccountManager.userAuthenticationBlocking(account: Account, authTokenType: String): UserAuthentication? {
    val token = this.blockingGetAuthToken(account, authTokenType, true)
    if (token != null) {
        return UserAuthentication(account, token)
    }
    return null
}
