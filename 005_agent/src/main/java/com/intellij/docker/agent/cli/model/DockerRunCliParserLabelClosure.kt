package com.intellij.docker.agent.cli.model

// "key=value" gives that label, a bare "key" an empty value.
internal object DockerRunCliParserLabelClosure : (String) -> Pair<String, String> {
  /**
   * Only the key is trimmed, so "a=b=c" gives a to "b=c".
   */
  override fun invoke(value: String): Pair<String, String> = value.substringBefore('=').trim() to value.substringAfter('=', "")
}
