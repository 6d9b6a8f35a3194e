/*
 * Finds the IJent executable for a target platform. getIjentBinary first looks for locally built
 * binaries: a directory named by the ijent.provided.at system property, or cargo output under the
 * repository root when the IDE runs from a dev build or from sources. Exactly one existing file is
 * returned directly. Several produce an error or a dialog, and after a dialog the lookup falls
 * through like an empty result. Otherwise the plugin hosting binaries for the local platform is
 * chosen from IjentDownloader's resource table, and the executable is resolved inside that enabled
 * plugin's root.
 */
package com.intellij.platform.ijent.bundledBinaries

import com.intellij.ide.plugins.PluginManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.extensions.PluginDescriptor
import com.intellij.openapi.extensions.PluginId
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.SystemInfoRt
import com.intellij.platform.commercial.dependencies.IjentDownloader
import com.intellij.platform.eel.EelPlatform
import com.intellij.platform.eel.getOsName
import com.intellij.platform.eel.isArm64
import com.intellij.platform.eel.isLinux
import com.intellij.platform.eel.isMac
import com.intellij.platform.eel.isWindows
import com.intellij.platform.eel.isX86_64
import com.intellij.platform.eel.provider.LocalEelDescriptor
import com.intellij.platform.eel.provider.utils.toEelArch
import com.intellij.platform.ijent.IjentExecFileProvider
import com.intellij.platform.ijent.IjentMissingBinary
import com.intellij.platform.ijent.getExecutableName
import com.intellij.util.system.CpuArch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.VisibleForTesting
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile

/**
 * Both platforms default to the local descriptor's platform; only localPlatform is read by the
 * lookup.
 */
internal class ProductionIjentExecFileProvider(
  private val localPlatform: EelPlatform = LocalEelDescriptor.platform,
  private val localDistribution: EelPlatform = LocalEelDescriptor.platform,
) : IjentExecFileProvider {
  override suspend fun getIjentBinary(targetPlatform: EelPlatform): Path {
    // A null result means there is no local source to check, which is handled the same way as an
    // empty set.
    tryGetIjentBinariesFromStaticDirectory(targetPlatform)?.let { files ->
      when (files.size) {
        // No candidate file exists, so the lookup continues with the plugin.
        0 -> Unit
        1 -> return theOnlyLocalBinary(files)
        else -> reportAboutAmbiguousLocalBinaries(files)
      }
    }

    // Throws through error() when no entry in the resource table matches localPlatform.
    val pluginId = targetPlatform.getHostingPlugin(localPlatform)

    // Only an enabled plugin counts; an installed but disabled one leads to the exception below.
    val plugin = PluginManager.getInstance().findEnabledPlugin(pluginId)
    if (plugin != null) {
      return plugin.getBinaryFromPluginRoot(targetPlatform)
    }
    else {
      throw IjentMissingBinary(targetPlatform, "Bug. The ijent binaries plugin $pluginId isn't installed")
    }
  }
}

/**
 * Keys are split on '-' into id, os and arch; parts past the third are ignored, so an id
 * containing '-' is parsed wrongly. Fewer than three parts throws from destructuring, and an
 * unknown os returns null.
 */
private fun parsePluginKey(pluginKey: String): Pair<PluginId, EelPlatform>? {
  val (id, os, arch) = pluginKey.split('-')
  val parsedArch = CpuArch.fromString(arch).toEelArch()
  val parsedOs = when (os) {
    "windows" -> EelPlatform.Windows(parsedArch)
    "mac" -> EelPlatform.Darwin(parsedArch)
    "linux" -> EelPlatform.Linux(parsedArch)
    else -> return null
  }
  return PluginId.getId(id) to parsedOs
}

/**
 * Returns the id of the first table entry whose OS name and arch equal localDistribution's and
 * whose file list contains the receiver's executable name. The receiver also appears in the error
 * text.
 */
fun EelPlatform.getHostingPlugin(localDistribution: EelPlatform): PluginId {
  for ((pluginKey, filenames) in IjentDownloader.binaryFilePluginResources) {
    val (id, platform) = parsePluginKey(pluginKey) ?: error("Failed to parse plugin key: $pluginKey")
    val os = platform.getOsName()
    val distributionOs = localDistribution.getOsName()
    val arch = platform.arch
    val distributionArch = localDistribution.arch
    // The OS is compared by name, so the arch stored inside the platform object does not affect
    // this part of the match.
    if (os == distributionOs && arch == distributionArch && getExecutableName() in filenames) {
      return id
    }
  }
  error("Bug. No plugin is specified to search ijent for $this when local platform is ${localDistribution}")
}

/**
 * With the property set, only one candidate is checked, and the repository is not searched at all.
 * Returns null when neither source applies; otherwise returns the existing candidates.
 */
@VisibleForTesting
fun tryGetIjentBinariesFromStaticDirectory(targetPlatform: EelPlatform): Collection<Path>? {
  val specifiedPath = System.getProperty("ijent.provided.at")
  return when {
    specifiedPath != null ->
      sequenceOf(Path.of(specifiedPath).resolve(targetPlatform.getExecutableName()))

    else -> getBinariesBuiltByCargo(targetPlatform)
  }?.filter {
    if (LOG.isTraceEnabled) LOG.trace("Checking existence of $it")
    it.exists()
  }?.toSet()
}

@VisibleForTesting
suspend fun reportAboutAmbiguousLocalBinaries(localBinaries: Collection<Path>) {
  val message = localBinaries.joinToString(separator = "\n\n", prefix = "Ambiguity in paths to locally built IJents. Don't know what to choose between the files below. Keep only the right file, delete the others.\n\n")
  // A missing application also counts as test mode, because null != false is true.
  val isUnitTestMode = ApplicationManager.getApplication()?.isUnitTestMode != false
  if (isUnitTestMode) {
    error(message)
  }
  else {
    // The any() modality lets the dialog appear even while another modal dialog is open.
    withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      Messages.showErrorDialog(message, "IJent in internal mode")
    }
  }
}

@VisibleForTesting
fun theOnlyLocalBinary(localBinaries: Collection<Path>): Path {
  return localBinaries.first().also { theFile ->
    LOG.warn("Reminder: the following IJent is used instead of the bundled one. In case if it is undesired, delete the binary. $theFile")
  }
}

private val LOG = logger<ProductionIjentExecFileProvider>()

/**
 * Throws IjentMissingBinary both when the plugin has no path and when the resolved entry is not a
 * regular file.
 */
internal fun PluginDescriptor.getBinaryFromPluginRoot(targetPlatform: EelPlatform): Path {
  LOG.debug("Trying to get IJent binaries from the plugin $pluginId")
  val pluginPath = pluginPath

  if (pluginPath != null) {
    val binary = pluginPath.resolve(targetPlatform.getExecutableName())
    // isRegularFile follows symlinks, so a link to an executable file passes.
    if (!binary.isRegularFile()) {
      throw IjentMissingBinary(targetPlatform, "Bug. $binary isn't a regular file. It seems that the plugin $this is corrupted.")
    }
    return binary
  }
  else {
    throw IjentMissingBinary(targetPlatform, "Bug. The ijent binaries plugin $pluginId is installed, but the binary for $targetPlatform isn't found.")
  }
}

/**
 * Returns a sequence of all possible paths where the freshly baked IJent binary can be.
 *
 * Here "binary" means the Rust executable, yet IJent is also the name of the Kotlin module.
 * It may be either a built file or a symlink to a built one.
 */
private fun getBinariesBuiltByCargo(targetPlatform: EelPlatform): Sequence<Path>? {
  // Outside dev-build and source runs there is no repository, so no cargo output is searched.
  val repositoryRoot = getRepositoryRoot() ?: return null

  LOG.debug("Looking if there are locally built IJent binaries")

  // Rust target triples whose output folders may hold a cross-built binary. Linux and Windows each
  // list two toolchain variants.
  val explicitTargetSubdirs = when (targetPlatform) {
    is EelPlatform.Darwin -> when (targetPlatform.arch) {
      EelPlatform.Arch.ARM_64 -> listOf("aarch64-apple-darwin")
      EelPlatform.Arch.X86_64 -> listOf("x86_64-apple-darwin")
      else -> throw IllegalArgumentException("Unsupported darwin arch: ${targetPlatform.arch}")
    }

    is EelPlatform.Linux -> when (targetPlatform.arch) {
      EelPlatform.Arch.ARM_64 -> listOf("aarch64-unknown-linux-musl", "aarch64-unknown-linux-gnu")
      EelPlatform.Arch.X86_64 -> listOf("x86_64-unknown-linux-musl", "x86_64-unknown-linux-gnu")
      else -> throw IllegalArgumentException("Unsupported linux arch: ${targetPlatform.arch}")
    }

    is EelPlatform.Windows -> when (targetPlatform.arch) {
      EelPlatform.Arch.ARM_64 -> listOf("aarch64-pc-windows-gnu", "aarch64-pc-windows-gnullvm")
      EelPlatform.Arch.X86_64 -> listOf("x86_64-pc-windows-gnu", "x86_64-pc-windows-gnullvm")
      else -> throw IllegalArgumentException("Unsupported windows arch: ${targetPlatform.arch}")
    }

    is EelPlatform.FreeBSD -> error("FreeBSD is not supported")
  }

  val localBinariesHomePath = repositoryRoot.resolve("fleet/native/target")
  val extension = when (targetPlatform) {
    is EelPlatform.Posix -> ""
    is EelPlatform.Windows -> ".exe"
  }
  // Cargo writes to target/<profile> without a triple only when building for the host, so that
  // folder is checked only when host and target agree.
  val sameSystem = when {
    targetPlatform.isMac && targetPlatform.isArm64 -> SystemInfoRt.isMac && CpuArch.isArm64()
    targetPlatform.isLinux && targetPlatform.isArm64 -> SystemInfoRt.isLinux && CpuArch.isArm64()
    targetPlatform.isMac && targetPlatform.isX86_64 -> SystemInfoRt.isMac && CpuArch.isIntel64()
    targetPlatform.isLinux && targetPlatform.isX86_64 -> SystemInfoRt.isLinux && CpuArch.isIntel64()
    targetPlatform.isWindows && targetPlatform.isX86_64 -> SystemInfoRt.isWindows && CpuArch.isIntel64()
    targetPlatform.isWindows && targetPlatform.isArm64 -> SystemInfoRt.isWindows && CpuArch.isArm64()
    else -> false
  }

  // Example: for Linux x86_64 on a Linux x86_64 host, each of debug and release yields the musl
  // path, the gnu path and the plain profile path, which gives six candidates.
  return sequenceOf("debug", "release").flatMap { subdir ->
    val explicit = explicitTargetSubdirs.asSequence()
      .map { explicitTargetSubdir ->
        localBinariesHomePath.resolve("$explicitTargetSubdir/$subdir/ijent$extension")
      }

    // cargo build also can build to target/$subdir/ directly
    val implicit = if (sameSystem) sequenceOf(localBinariesHomePath.resolve("$subdir/ijent$extension")) else emptySequence()

    (explicit + implicit)
  }
}

/**
 * A dev build locates the repository through its .git folder, while a source run uses the IDE home
 * path as the root.
 */
private fun getRepositoryRoot(): Path? {
  if (AppMode.isRunningFromDevBuild()) {
    return getGitRoot()
  }
  else if (PluginManagerCore.isRunningFromSources()) {
    return Path.of(PathManager.getHomePath())
  }
  else {
    return null
  }
}

/**
 * Walks up from the IDE home path to the first ancestor containing .git, or null if there is none.
 * It is computed once and then reused.
 */
@get:JvmName("gitRootLazy") private val gitRoot: Path? by lazy {
  Path.of(PathManager.getHomePath())
    .let { generateSequence(it, Path::getParent) }
    .firstOrNull { it.resolve(".git").exists() }
}

private fun getGitRoot(): Path? {
  return gitRoot
}
