// Stand-in for the IDE platform's stored credentials: a user name and a password.
package com.intellij.credentialStore

data class Credentials(val userName: String?, val password: String?) {
  fun getPasswordAsString(): String? = password
}
