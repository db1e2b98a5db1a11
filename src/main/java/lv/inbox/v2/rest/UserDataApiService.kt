/*
 * Defines a Retrofit service that fetches the current user's data and uploads an avatar, plus the
 * UserData model that caches that data on an Android AccountManager account. applyTo writes each
 * field into the account's user data under the KEY_ constants, and fromAccountData rebuilds the
 * object from those entries. haveToSync checks the stored lastSync against the clock to decide
 * whether a fresh read is due. Avatar images live in a per-account file in the app's files
 * directory.
 */
package lv.inbox.v2.rest

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Context
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import java.io.File

interface UserDataApiService {

    @GET("/api/pub/user/data")
    suspend fun read(): UserData

    @PUT("/api/pub/user/avatar")
    suspend fun upload(@Body image: AvatarUpload)

    companion object {

        // applyTo writes these keys and fromAccountData reads them back, so renaming one leaves
        // existing data unreadable and fromAccountData then returns null.
        const val KEY_ID = "id"
        const val KEY_USERNAME = "username"
        const val KEY_DOMAIN_NAME = "domain_name"
        const val KEY_DOMAIN_ID = "domain_id"
        const val KEY_FORENAME = "forename"
        const val KEY_SURNAME = "surname"
        const val KEY_AVATAR_URL = "avatar_url"
        const val KEY_AVATAR_DIRTY = "avatar_dirty"
        const val KEY_LAST_SYNC = "last_sync"

        data class UserData(
            val id: Long,
            val username: String,
            val domainName: String,
            val domainId: Long,
            val forename: String,
            val surname: String,
            val avatarUrl: String,
            val avatarDirty: Boolean,
            val lastSync: Long
        ) {

            // True when the last sync is more than five minutes old
            fun haveToSync(): Boolean {
                // The window is 5 * 60 * 1000 = 300000 ms: a lastSync 300001 ms in the past gives
                // true, and exactly 300000 ms gives false.
                return System.currentTimeMillis() - lastSync > 5 * 60 * 1000;
            }

            /**
             * Every value is stored as a string, with booleans as "true" or "false", which
             * fromAccountData parses back.
             */
            fun applyTo(account: Account, am: AccountManager) {
                am.setUserData(account, KEY_ID, id.toString())
                am.setUserData(account, KEY_USERNAME, username)
                am.setUserData(account, KEY_DOMAIN_NAME, domainName)
                am.setUserData(account, KEY_DOMAIN_ID, domainId.toString())
                am.setUserData(account, KEY_FORENAME, forename)
                am.setUserData(account, KEY_SURNAME, surname)
                am.setUserData(account, KEY_AVATAR_URL, avatarUrl)
                am.setUserData(account, KEY_AVATAR_DIRTY, avatarDirty.toString())
                am.setUserData(account, KEY_LAST_SYNC, lastSync.toString())
            }

            companion object {

                fun fromAccountData(account: Account, am: AccountManager): UserData? {
                    try {
                        // A missing or non-numeric id, domain or sync entry throws on toLong, and
                        // a missing string entry fails the constructor's non-null check. Only
                        // avatarDirty falls back, to false.
                        return UserData(
                            id = am.getUserData(account, KEY_ID).toLong(),
                            username = am.getUserData(account, KEY_USERNAME),
                            domainName = am.getUserData(account, KEY_DOMAIN_NAME),
                            domainId = am.getUserData(account, KEY_DOMAIN_ID).toLong(),
                            forename = am.getUserData(account, KEY_FORENAME),
                            surname = am.getUserData(account, KEY_SURNAME),
                            avatarUrl = am.getUserData(account, KEY_AVATAR_URL),
                            avatarDirty = am.getUserData(account, KEY_AVATAR_DIRTY)?.toBoolean() ?: false,
                            lastSync = am.getUserData(account, KEY_LAST_SYNC).toLong()
                        )
                    } catch (e: Exception) {
                        // Missing or malformed account data
                        return null
                    }
                }

                fun avatarFile(context: Context, account: Account): File {
                    // The path depends only on account.name, so each account name always maps to
                    // the same file.
                    return context.filesDir.resolve("avatar-${account.name}")
                }
            }

        }

        data class AvatarUpload(
            val image: String
        )

    }

}
