package com.intellij.docker.compose.service.commands

import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/** The helper compose file that adds a shared volume's filling service to a project. */
object ServiceCmdExecUtils {
  /**
   * The override configuration: the service with the volume mounted and the volume itself; the `version` key is
   * kept only when the project's files name one (files of the later specification have none).
   */
  fun setupSharedService(configurationVersion: String?, volume: SharedVolume): Map<String, Any> = buildMap {
    // A null or blank version means the override gets no version key.
    configurationVersion?.takeIf { it.isNotBlank() }?.let { put("version", it) }
    val service = buildMap<String, Any> {
      put("image", volume.image)
      // An empty command leaves out the key, so the image's own default command runs.
      if (volume.command.isNotEmpty()) put("command", volume.command)
      // Short volume syntax. Example: volume cache with mount path /data gives cache:/data.
      put("volumes", listOf("${volume.volumeName}:${volume.mountPath}"))
    }
    put("services", mapOf(volume.serviceName to service))
    // An empty map declares the named volume with default options, which the service's mount
    // needs.
    put("volumes", mapOf(volume.volumeName to emptyMap<String, Any>()))
  }

  /** Writes the configuration to a temporary `docker-compose.override.yml`, deleted when the application exits. */
  fun writeDockerComposeOverrideYml(configuration: Map<String, Any>): File {
    // A fresh temporary directory per call, so two override files never share a path.
    val dir = kotlin.io.path.createTempDirectory("docker-compose-helpers").toFile().apply { deleteOnExit() }
    val file = File(dir, "docker-compose.override.yml").apply { deleteOnExit() }
    // Block style writes nested mappings on their own lines instead of inline braces.
    val options = DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }
    file.writeText(Yaml(options).dump(configuration))
    return file
  }
}
