// Stand-in for the IDE platform's password safe: credentials kept in memory for the session.
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.Credentials
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps credentials in memory only, lost on exit, unlike the platform's persistent store.
 */
class PasswordSafe private constructor() {
  private val store = ConcurrentHashMap<CredentialAttributes, Credentials>()

  fun get(attributes: CredentialAttributes): Credentials? = store[attributes]

  fun set(attributes: CredentialAttributes, credentials: Credentials?) {
    if (credentials == null) store.remove(attributes) else store[attributes] = credentials
  }

  fun getPassword(attributes: CredentialAttributes): String? = get(attributes)?.password

  fun setPassword(attributes: CredentialAttributes, password: String?) =
    set(attributes, password?.let { Credentials(attributes.userName, it) })

  companion object {
    @JvmStatic
    val instance: PasswordSafe = PasswordSafe()
  }
}
