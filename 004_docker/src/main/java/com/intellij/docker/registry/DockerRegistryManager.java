/*
 * Keeps the application-wide list of Docker registry configurations, persisted to
 * docker-registry.xml, alongside a list of tree roots built from them by DockerRegistryProvider.
 * Every configuration is stored, but a root exists only when the provider returns one, so the two
 * lists can differ in length. Adding and removing update both lists, fire a DTO event to
 * DockerRegistryEventCollector when a root is involved, and then notify Listener subscribers on
 * the application message bus. loadState replaces both lists from persisted state, and getState
 * writes back only the configurations.
 */
package com.intellij.docker.registry;

import com.intellij.docker.i18n.DockerBundle;
import com.intellij.docker.registry.node.presentation.DockerRegistryRootInterface;
import com.intellij.docker.splitApi.registry.DockerRegistryDtoConvertersKt;
import com.intellij.docker.splitApi.registry.DockerRegistryEventCollector;
import com.intellij.docker.splitApi.registry.DockerRegistryManagerInterface;
import com.intellij.docker.view.registry.DockerRegistryProvider;
import com.intellij.docker.view.registry.node.DockerRegistryRoot;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.SettingsCategory;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.Topic;
import com.intellij.util.text.UniqueNameGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

@State(
  name = "DockerRegistry",
  storages = @Storage("docker-registry.xml"),
  category = SettingsCategory.TOOLS
)
public class DockerRegistryManager implements PersistentStateComponent<DockerRegistryManagerState>, DockerRegistryManagerInterface {

  /**
   * Copy-on-write list, so iterating it, as getRegistries and the unique-name check do, works on a
   * fixed snapshot even while configurations are added or removed.
   */
  private final List<DockerRegistryConfiguration> myConfigurations = new CopyOnWriteArrayList<>();
  /**
   * Roots built from myConfigurations; a configuration for which the provider returned null has no
   * entry here.
   */
  private final List<DockerRegistryRoot> myRegistries = new ArrayList<>();

  public static DockerRegistryManager getInstance() {
    return ApplicationManager.getApplication().getService(DockerRegistryManager.class);
  }

  public @Unmodifiable List<DockerRegistryConfiguration> getRegistries() {
    // Returns an unmodifiable snapshot; later adds or removals do not show up in it.
    return List.copyOf(myConfigurations);
  }

  @ApiStatus.Internal
  public @Unmodifiable List<DockerRegistryRoot> getRegistryRoots() {
    return List.copyOf(myRegistries);
  }

  public static @Nls String generateUniqueRegistryName() {
    @Nls String defaultName = DockerBundle.message("RegistrySelectionEditor.default.name.docker.registry");
    // The predicate accepts a candidate only if no stored registry has exactly that name
    // (case-sensitive equals); the generator derives candidates from the localized default name
    // until one is accepted.
    return UniqueNameGenerator.generateUniqueName(
      defaultName,
      name -> {
        for (DockerRegistryConfiguration server : getInstance().getRegistries()) {
          if (server.getName().equals(name)) {
            return false;
          }
        }
        return true;
      }
    );
  }
  
  @Override
  public @Nullable DockerRegistryManagerState getState() {
    final DockerRegistryManagerState state = new DockerRegistryManagerState();
    // Only configurations are persisted; roots are rebuilt from them in loadState.
    state.myRegistries.addAll(getRegistries());
    return state;
  }

  @Override
  public void loadState(final @NotNull DockerRegistryManagerState state) {
    // Both lists are cleared first so a reload replaces rather than appends; no collector events
    // or listener calls are made while loading.
    myConfigurations.clear();
    myRegistries.clear();
    for (DockerRegistryConfiguration next : state.myRegistries) {
      // Each loaded configuration is migrated before it is stored or used to build a root.
      next.migrateToPasswordSafe();
      myConfigurations.add(next);
      DockerRegistryRoot root = createRegistryRoot(next);
      if (root != null) {
        myRegistries.add(root);
      }
    }
  }

  public void addRegistry(@NotNull DockerRegistryConfiguration registry) {
    // The configuration is stored even when no root can be built for it.
    myConfigurations.add(registry);
    DockerRegistryRoot root = createRegistryRoot(registry);
    if (root != null) {
      myRegistries.add(root);

      // The collector event needs a root DTO, so it fires only when a root was created.
      DockerRegistryEventCollector.Companion.getInstance().fireRegistryAdded(
        DockerRegistryDtoConvertersKt.toRegistryDto(root)
      );
    }
    // Listener subscribers are notified on every add, with or without a root.
    ApplicationManager.getApplication().getMessageBus().syncPublisher(DockerRegistryManager.Listener.TOPIC).registryAdded(registry);
  }

  public void removeRegistry(@NotNull DockerRegistryConfiguration registry) {
    // List.remove matches by equals; a configuration that is not stored leaves state untouched and
    // sends no notifications.
    if (!myConfigurations.remove(registry)) {
      return;
    }

    // Root lookup compares configurations by identity, so a root is found only for the very
    // instance it was built from.
    DockerRegistryRoot root = findRegistryRoot(registry);
    if (root != null) {
      myRegistries.remove(root);

      DockerRegistryEventCollector.Companion.getInstance().fireRegistryRemoved(
        DockerRegistryDtoConvertersKt.toRegistryDto(root)
      );
    }
    
    final Listener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(Listener.TOPIC);
    publisher.registryRemoved(registry);
  }

  @ApiStatus.Internal
  public void removeRegistryById(@NotNull String registryId) {
    // Only registries that have a root can be found by id; a configuration without a root cannot
    // be removed through this method.
    DockerRegistryRoot root = findRegistryRootById(registryId);
    if (root == null) return;

    myRegistries.remove(root);
    myConfigurations.remove(root.getConfiguration());

    DockerRegistryEventCollector.Companion.getInstance().fireRegistryRemoved(
      DockerRegistryDtoConvertersKt.toRegistryDto(root)
    );

    final Listener publisher = ApplicationManager.getApplication().getMessageBus().syncPublisher(Listener.TOPIC);
    
    publisher.registryRemoved(root.getConfiguration());
  }

  @Override
  public @NotNull List<@NotNull DockerRegistryRootInterface> getDockerRegistryPresentations() {
    // Reads the roots of the application service instance rather than this object's fields, and
    // returns a fresh mutable list.
    return new ArrayList<>(DockerRegistryManager.getInstance().getRegistryRoots());
  }

  private static @Nullable DockerRegistryRoot createRegistryRoot(@NotNull DockerRegistryConfiguration registry) {
    return DockerRegistryProvider.Companion.getRegistryRoot(registry);
  }

  private static @Nullable DockerRegistryRoot findRegistryRoot(@NotNull DockerRegistryConfiguration registry) {
    return ContainerUtil.find(DockerRegistryManager.getInstance().getRegistryRoots(), root -> root.getConfiguration() == registry);
  }

  @ApiStatus.Internal
  public @Nullable DockerRegistryRoot findRegistryRootById(@NotNull String registryId) {
    return ContainerUtil.find(DockerRegistryManager.getInstance().getRegistryRoots(),
                              root -> registryId.equals(root.getDockerRegistryRootContext().getRegistry().getId()));
  }

  public interface Listener {
    Topic<Listener> TOPIC = Topic.create("DockerRegistryManager.topic", Listener.class);

    void registryAdded(@NotNull DockerRegistryConfiguration registry);

    void registryRemoved(@NotNull DockerRegistryConfiguration registry);
  }
}
