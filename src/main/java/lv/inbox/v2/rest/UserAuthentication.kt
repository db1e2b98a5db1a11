/*
 * Pairs an Android account with its token for ServiceBuilder's request interceptors.
 */
package lv.inbox.v2.rest

import android.accounts.Account

data class UserAuthentication(val account: Account, val token: String)
