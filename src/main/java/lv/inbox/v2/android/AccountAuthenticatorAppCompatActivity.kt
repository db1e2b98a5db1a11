package lv.inbox.v2.android

import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Base class for an Activity in an application that is using a subclass
 * of an AbstractAccountAuthenticator. The activity is responsible for prompting the
 * user for authentication credentials and returning a response back to the
 * AbstractAccountAuthenticator that created it.
 */
open class AccountAuthenticatorAppCompatActivity : AppCompatActivity() {
    private var mAccountAuthenticatorResponse: AccountAuthenticatorResponse? =
        null
    private var mResultBundle: Bundle? = null

    /**
     * Set the result that is to be sent as the result of the request that caused this
     * Activity to be launched. If this method is never
     * called then the request will be canceled.
     * @param result this is returned as the result of the
     * AbstractAccountAuthenticator request
     */
    fun setAccountAuthenticatorResult(result: Bundle) {
        // Must be called before finish(). A later call replaces an earlier result.
        mResultBundle = result
    }

    /**
     * Retrieves the AccountAuthenticatorResponse from the intent and tells it that
     * the request is continuing.
     * @param icicle the save instance data of this Activity, may be null
     */
    public override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        // The response is present only when an authenticator launched this activity. Without it,
        // finish() just closes.
        mAccountAuthenticatorResponse = intent.getParcelableExtra<AccountAuthenticatorResponse>(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)
        if (mAccountAuthenticatorResponse != null) {
            // Tells AccountManager the request is still pending while this UI is shown.
            mAccountAuthenticatorResponse!!.onRequestContinued()
        }
    }

    /**
     * Sends the result or an AccountManager.ERROR_CODE_CANCELED error if a result isn't present.
     */
    public override fun finish() {
        if (mAccountAuthenticatorResponse != null) {
            // send the result bundle back if set, otherwise send an error.
            if (mResultBundle != null) {
                mAccountAuthenticatorResponse!!.onResult(mResultBundle)
            } else {
                mAccountAuthenticatorResponse!!.onError(AccountManager.ERROR_CODE_CANCELED,
                    "canceled")
            }
            // Cleared so that a second finish() call never answers the same request twice.
            mAccountAuthenticatorResponse = null
        }
        super.finish()
    }
}
