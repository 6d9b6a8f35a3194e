/*
 * Adapts a repository model to the agent's repository config. The constructor parses the namespace
 * and repository into one DockerRepoTag and fills a missing domain and namespace from the model's
 * registry. The repository, tag, platform and digest getters read from that tag, while auth is
 * looked up from the registry on each call.
 */
package com.intellij.docker.registry;

import com.intellij.docker.agent.DockerAgentRepositoryConfig;
import com.intellij.docker.agent.DockerAuthConfig;
import com.intellij.docker.agent.DockerRepoTag;
import com.intellij.openapi.util.text.Strings;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DockerAgentRepositoryConfigImpl implements DockerAgentRepositoryConfig {
  private final DockerRepositoryModel myModel;
  private final DockerRepoTag myRepoTag;

  public DockerAgentRepositoryConfigImpl(DockerRepositoryModel model) {
    myModel = model;
    DockerRegistryConfiguration registry = model.getRegistry();

    // A present namespace gets a trailing "/", so "ns" and "repo" parse as "ns/repo"; an absent
    // one adds nothing.
    String namespace = Strings.notNullize(model.getNamespace());
    if (Strings.isNotEmpty(namespace)) {
      namespace = namespace + "/";
    }

    myRepoTag = DockerRepoTag.fromString(namespace + model.getRepository());
    // Values parsed from the string win; the registry address and username only fill gaps and stay
    // null without a registry.
    if (myRepoTag.getDomain() == null) {
      myRepoTag.setDomain(registry != null ? registry.getAddress() : null);
    }
    if (myRepoTag.getNamespace() == null) {
      myRepoTag.setNamespace(registry != null ? registry.getUsername() : null);
    }

    // The model's tag replaces any tag parsed from the repository string.
    myRepoTag.setTag(model.getTag());
  }

  @Override
  public DockerAuthConfig getAuthConfig() {
    DockerRegistryConfiguration registry = myModel.getRegistry();
    // Without a registry there is no auth config, so null is returned.
    return Optional.ofNullable(registry).map(DockerRegistryConfiguration::getAuthConfig).orElse(null);
  }

  @Override
  public @NotNull String getQualifiedRepository() {
    String qualifiedRepository = myRepoTag.getQualifiedRepository();
    return qualifiedRepository;
  }

  @Override
  public String getTag() {
    return myRepoTag.getTagNotNull();
  }

  @Override
  public @Nullable String getPlatform() {
    return myRepoTag.getPlatform();
  }

  @Override
  public @Nullable String getDigest() {
    return myRepoTag.getDigest();
  }
}
