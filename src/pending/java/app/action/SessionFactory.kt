/*
 * Supplies a ConversationField by constructing a CredentialClient around the given Context.
 */
package app.action

import android.content.Context
import credentials.CredentialClient

abstract class SessionFactory {

    companion object {

        fun create(context: Context): ConversationField = CredentialClient(context)
    }
}
