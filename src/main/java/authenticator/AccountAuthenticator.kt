/*
 * Answers the account manager's callbacks for the app's account type. Every request that would
 * change or authenticate an account gets a bundle carrying the unsupported-operation error code.
 * The label lookup returns null, and the feature check always answers false.
 */
package authenticator

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle

/**
 * The authenticator of the app's account type. The app makes and changes its accounts itself
 * (AuthStorage), so requests from outside are answered as unsupported.
 */
class AccountAuthenticator(context: Context) : AbstractAccountAuthenticator(context) {

    /**
     * A new bundle is built on each call, so callers never share one; AccountManager reads the
     * error code and message keys to fail the request.
     */
    private fun unsupported() = Bundle().apply {
        putInt(AccountManager.KEY_ERROR_CODE, AccountManager.ERROR_CODE_UNSUPPORTED_OPERATION)
        putString(AccountManager.KEY_ERROR_MESSAGE, "unsupported")
    }

    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle =
        unsupported()

    override fun addAccount(
        response: AccountAuthenticatorResponse?, accountType: String?, authTokenType: String?,
        requiredFeatures: Array<out String>?, options: Bundle?
    ): Bundle = unsupported()

    override fun confirmCredentials(
        response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?
    ): Bundle = unsupported()

    override fun getAuthToken(
        response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?
    ): Bundle = unsupported()

    /**
     * No label is offered for any token type, in line with getAuthToken never issuing a token.
     */
    override fun getAuthTokenLabel(authTokenType: String?): String? = null

    override fun updateCredentials(
        response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?
    ): Bundle = unsupported()

    /**
     * The account is reported to have none of the asked features, so lookups filtered by features
     * skip it.
     */
    override fun hasFeatures(
        response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?
    ): Bundle = Bundle().apply { putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false) }
}
