// Stand-in for the IDE platform's credential key: a service name and a user name.
package com.intellij.credentialStore

data class CredentialAttributes @JvmOverloads constructor(val serviceName: String, val userName: String? = null)
