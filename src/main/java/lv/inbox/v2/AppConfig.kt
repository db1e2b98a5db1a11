/*
 * Holds compile-time settings for accounts, the sync authority, OAuth, feedback mail, push, ads
 * and backend URLs; being const vals, they are inlined into each caller when compiled.
 */
package lv.inbox.v2

object AppConfig {
    const val adsEnabled = false

    // authentication
    const val accountType = "eu.inbox.account"
    const val contentAuthority = "eu.inbox.provider"
    const val oauthClientID = "YOUR_OAUTH_CLIENT_ID"
    const val loginEndPoint = "https://login.mailservice.example"
    /**
     * Both OAuth URLs are built from loginEndPoint, so changing that base moves the token and
     * authorize endpoints together.
     */
    const val oauthTokenEndpoint = "${loginEndPoint}/oauth2/token"
    const val oauthAuthorizeEndPoint = "${loginEndPoint}/oauth2/authorize"

    // feedback destination email
    const val feedbackEmail = "feedback@mailservice.example"
    // feedback email subject
    const val feedbackSubject = "Android Native Application Feedback"
    const val GCMSenderID = "YOUR_GCM_SENDER_ID"
    const val adsPortalId = 0

    // rest api backend urls
    const val mapiEndpoint = "https://mapi.mailservice.example"
    const val calendarEndPoint = "https://calendar.mailservice.example/dav/cal"

    const val newContactSyncEnabled = true
    /**
     * Evaluates to 52,428,800 (50 × 1024 × 1024).
     */
    const val maxMessageSize = 50 * 1024 * 1024

    const val serverClientId = "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
}
