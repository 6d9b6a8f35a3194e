/*
 * Holds the persisted settings for one Docker registry: name, address, username and provider id,
 * serialized under the "DockerRegistry" tag. The password is kept in the IDE password safe rather
 * than in these fields. The name feeds the credential service name, and the username feeds the
 * credential user. getAuthConfig combines these fields, the stored password and a
 * provider-resolved server address into the config used to authenticate.
 */
package com.intellij.docker.registry;

import com.intellij.credentialStore.CredentialAttributes;
import com.intellij.docker.agent.DockerAuthConfig;
import com.intellij.docker.agent.DockerRepoTag;
import com.intellij.docker.view.registry.DockerRegistryProvider;
import com.intellij.ide.passwordSafe.PasswordSafe;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.remoteServer.util.CloudConfigurationBase;
import com.intellij.util.xmlb.annotations.Tag;
import com.intellij.util.xmlb.annotations.Transient;

import java.util.Locale;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Tag("DockerRegistry")
public class DockerRegistryConfiguration extends CloudConfigurationBase<DockerRegistryConfiguration> {
  @Nls
  private String myName;

  @NlsSafe
  private String myAddress;

  @NlsSafe
  private String myUsername;

  private String myRegistryProviderId;

  public @Nls String getName() {
    return myName;
  }

  public void setName(@Nls String name) {
    myName = name;
  }

  /**
   * Chainable setter returning this, used when a new registry is created with a generated name.
   */
  public DockerRegistryConfiguration withName(@Nls String name) {
    setName(name);
    return this;
  }

  public String getRegistryProviderId() {
    return myRegistryProviderId;
  }

  public void setRegistryProviderId(String registryProviderId) {
    myRegistryProviderId = registryProviderId;
  }

  public @NlsSafe String getAddress() {
    return myAddress;
  }

  public void setAddress(String address) {
    myAddress = address;
  }

  @Transient
  public void setValuesPack(@Nls String serviceName, String address, String username, String password) {
    // When the name, address or username changes, the password stored under the old credential
    // attributes is cleared before the fields are overwritten; the new password is then stored
    // under the updated values.
    if (!Objects.equals(serviceName, myName) ||
        !Objects.equals(address, myAddress) ||
        !Objects.equals(username, myUsername)
      ) {
      clearPasswordSafe();
    }
    myName = serviceName;
    myAddress = address;
    myUsername = username;
    setPasswordSafe(password);
  }

  public void clearPasswordSafe() {
    CredentialAttributes oldAttributes = createCredentialAttributes();
    // If no credential attributes can be built, nothing is cleared.
    if (oldAttributes != null) {
      PasswordSafe.getInstance().set(oldAttributes, null);
    }
  }

  public @NlsSafe String getUsername() {
    return myUsername;
  }

  public void setUsername(String username) {
    myUsername = username;
  }

  public @NotNull DockerAuthConfig getAuthConfig() {
    // Uses the configured username; otherwise the name lowercased, trimmed, with whitespace runs
    // turned to underscores, e.g. "My  Hub " gives "my_hub"; otherwise "any".
    String username = StringUtil.isEmpty(myUsername)
                      ? (StringUtil.isEmpty(myName) ? "any" : myName.toLowerCase(Locale.ROOT).trim().replaceAll("\\s+", "_"))
                      : myUsername;
    // The auth server address comes from the provider matching this configuration, not directly
    // from the stored address.
    String serverAddress = DockerRegistryProvider.Companion.getProvider(this).getAuthServerAddress(myAddress);
    return new DockerAuthConfig(username, getPasswordSafe(), getEmail(), serverAddress);
  }

  @Override
  protected @Nullable String getServiceName() {
    String name = getName();
    // An empty name yields no service name; otherwise the name is appended to a fixed prefix.
    return StringUtil.isEmpty(name) ? null : "IntelliJ Platform Docker Registry - " + name;
  }

  @Override
  protected String getCredentialUser() {
    String username = getUsername();
    // An empty username falls back to "any".
    return StringUtil.isEmpty(username) ? "any" : username;
  }

  /**
   * Checks if the tag specification <code>tag</code> is owned by this registry configuration, using its
   * address and user name.
   *
   * @param tag the tag specification to check
   * @return true if the tag is owned by this registry
   */
  public boolean mayContainTag(@NotNull DockerRepoTag tag) {
    return tag.isOwnedBy(getAddress(), getUsername());
  }
}
