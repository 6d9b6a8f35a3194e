// Stand-in for the IDE platform's remote-servers framework: the base of a cloud connection's configuration, with an
// e-mail and a password kept in the password safe under the service name and credential user.
package com.intellij.remoteServer.util

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.ide.passwordSafe.PasswordSafe
import com.intellij.remoteServer.configuration.ServerConfigurationBase

abstract class CloudConfigurationBase<Self : CloudConfigurationBase<Self>> : ServerConfigurationBase<Self>() {
  var email: String? = null

  protected open fun getServiceName(): String? = null

  protected open fun getCredentialUser(): String? = null

  fun createCredentialAttributes(): CredentialAttributes? = getServiceName()?.let { CredentialAttributes(it, getCredentialUser()) }

  var passwordSafe: String?
    get() = createCredentialAttributes()?.let { PasswordSafe.instance.getPassword(it) }
    set(value) {
      createCredentialAttributes()?.let { PasswordSafe.instance.setPassword(it, value) }
    }
}
