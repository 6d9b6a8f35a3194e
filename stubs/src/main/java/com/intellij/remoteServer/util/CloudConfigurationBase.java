// Stand-in for the IDE platform's remote-servers framework: the base of a cloud connection's configuration, with an
// e-mail and a password kept in the password safe under the service name and credential user (a password stored in
// plain text by an older version stays in `password` until it is migrated to the safe). The settings store skips the
// password-safe accessors.
package com.intellij.remoteServer.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.remoteServer.configuration.ServerConfigurationBase;

public abstract class CloudConfigurationBase<Self extends CloudConfigurationBase<Self>> extends ServerConfigurationBase<Self> {
  private String email;
  private String password;

  public String getEmail() { return email; }
  public void setEmail(String email) { this.email = email; }

  /** The password kept in plain text (by an older version); null once it is in the password safe. */
  public String getPassword() { return password; }
  public void setPassword(String password) { this.password = password; }

  protected String getServiceName() { return null; }

  protected String getCredentialUser() { return null; }

  public CredentialAttributes createCredentialAttributes() {
    String serviceName = getServiceName();
    return serviceName == null ? null : new CredentialAttributes(serviceName, getCredentialUser());
  }

  @JsonIgnore
  public String getPasswordSafe() {
    CredentialAttributes attributes = createCredentialAttributes();
    return attributes == null ? null : PasswordSafe.getInstance().getPassword(attributes);
  }

  @JsonIgnore
  public void setPasswordSafe(String password) {
    CredentialAttributes attributes = createCredentialAttributes();
    if (attributes != null) PasswordSafe.getInstance().setPassword(attributes, password);
  }

  @JsonIgnore
  public boolean isPasswordSafe() { return password == null; }

  public void migrateToPasswordSafe() {
    if (password != null) {
      setPasswordSafe(password);
      password = null;
    }
  }
}
