package com.intellij.docker.agent.fix

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.core.ObjectCodec
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.node.NullNode
import com.github.dockerjava.api.model.Bind
import com.github.dockerjava.api.model.Binds

@JsonDeserialize(using = FixedBinds.FixedDeserializer::class)
class FixedBinds(vararg binds: Bind) : Binds(*binds) {

  /**
   * [Binds] augmented with the support of container file name mapping.
   *
   * `docker-java` lib parses the string representation of [Bind] with a regexp expecting
   * the bind string to be in the format
   * "host file path":"container file path":"optional 'rw' or 'ro' specifier"
   * while the format also allows:
   * "host file path":"container file path":"any string separated with the comma inside square brackets"
   * if we try to parse it as before with Binds class it fails since the regexp can't match it.
   */
  class FixedDeserializer : JsonDeserializer<Binds>() {
    /**
     * Each element is one bind string, such as "/host:/ctr:ro", or with a bracketed
     * comma-separated list as the third part.
     */
    override fun deserialize(jsonParser: JsonParser, deserializationContext: DeserializationContext): Binds {
      val binds = mutableListOf<Bind>()
      val oc: ObjectCodec = jsonParser.codec
      val node: JsonNode = oc.readTree(jsonParser)
      // On a non-array node this walks object values, and on a scalar it yields nothing, giving an
      // empty Binds.
      node.elements().forEach { element ->
        if (element != NullNode.getInstance()) {
          val bind = FixedBindParser.parse(element.asText())
          binds.add(bind)
        }
      }
      // Returned as FixedBinds so callers get the same subtype this class declares.
      return FixedBinds(*binds.toTypedArray())
    }
  }
}
