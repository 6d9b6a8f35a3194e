/*
 * Rewrites a docker-compose.yml by commenting out volume entries that point at a '..' path, and
 * leaves any other file unchanged. patchVolumes walks the text line by line and collects each
 * volumes block in a local VolumeWriter. The block stays open until a line that is not an entry, a
 * blank or a comment closes it. The writer then decides whether the block's header must be
 * commented out as well.
 */
package com.intellij.clouds.docker.gateway.templates

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Transforms docker compose templates by commenting out volumes with '..' references.
 */
class DevcontainerTemplatePatcher {
  fun loadAndPatch(path: Path): String {
    val content = Files.readString(path)
    // Only a file named exactly docker-compose.yml is patched; any other name comes back as read.
    return when (path.name) {
      "docker-compose.yml" -> patchVolumes(content)
      else -> content
    }
  }

  private fun patchVolumes(content: String): String {
    class VolumeWriter {
      private val volumeSection = StringBuilder()
      private var volCount = 0
      private var workspaceExcluded = false
      /**
       * Prepending '#' to the whole buffer comments out only its first line, the 'volumes:'
       * header. For example, 'volumes:' followed by '  - ../src:/app' becomes '#volumes:' and '#
       * - ../src:/app'. A block with no entries at all keeps its header as is.
       */
      val content: String get() {
        return if (volCount == 0 && workspaceExcluded) {
          // the whole 'volumes' section is commented out
          // if there are no volumes left after filtering them
          "#$volumeSection"
        } else {
          volumeSection.toString()
        }
      }

      fun appendLine(line: String) {
        volumeSection.appendLine(line)
      }

      fun commentOut(line: String) {
        workspaceExcluded = true
        // comment out volumes with '..' references
        volumeSection.append("#")
        volumeSection.appendLine(line)
      }

      fun appendVolume(line: String) {
        ++volCount
        volumeSection.appendLine(line)
      }
    }
    val output = StringBuilder()
    var volumeWriter : VolumeWriter? = null
    for (line in content.lines()) {
      val trimmedLine = line.trim()
      if (trimmedLine.startsWith("volumes:")) {
        // A new volumes key first flushes the block that is still open, if there is one.
        volumeWriter?.let { output.append(it.content) }
        volumeWriter = VolumeWriter()
        volumeWriter.appendLine(line)
      } else if (volumeWriter != null) {
        if (trimmedLine.startsWith("- ")) {
          if (containsDotDotRef(trimmedLine)) {
            volumeWriter.commentOut(line)
          } else {
            volumeWriter.appendVolume(line)
          }
        } else if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) {
          volumeWriter.appendLine(line)
        } else {
          output.append(volumeWriter.content)
          output.appendLine(line)
          volumeWriter = null
        }
      } else {
        output.appendLine(line)
      }
    }
    volumeWriter?.let { output.append(it.content) }
    // Each kept line gets its own newline, and lines() yields an empty last element for text that
    // ends in a newline, so all trailing newlines are trimmed here.
    return output.toString().trimEnd(Char(10))
  }

  private fun containsDotDotRef(volString: String) : Boolean {
    // Every colon-separated part is checked, so '- ../app:/workspace:cached' matches through
    // '../app'.
    val elements = volString.removePrefix("- ").split(":")
    for (element in elements) {
      if (element.startsWith("..")) {
        return true
      }
    }
    return false
  }
}
