// Part of the console host (a stand-in for the IDE platform): reads META-INF/plugin.xml.
package host

import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.w3c.dom.Node

/** One element of the descriptor, with its attributes and children. */
class XmlElement(val tag: String, val attributes: Map<String, String>, val children: List<XmlElement>, val text: String) {
  /** An attribute, else the text of a child element of that name without children of its own (`<className>…</className>`). */
  operator fun get(name: String): String? = attributes[name] ?: children.firstOrNull { it.tag == name && it.children.isEmpty() }?.text
  fun all(tag: String): List<XmlElement> = children.filter { it.tag == tag }
}

/** The parts of plugin.xml that the host acts on. */
class PluginXml(val root: XmlElement) {
  val id: String = root.all("id").firstOrNull()?.text ?: "unknown"
  val name: String = root.all("name").firstOrNull()?.text ?: id
  val version: String = root.all("version").firstOrNull()?.text ?: "SNAPSHOT"

  /** Extension point name (qualified) to its declaration. */
  val extensionPoints: Map<String, XmlElement> = root.all("extensionPoints").flatMap { it.all("extensionPoint") }.associateBy {
    it["qualifiedName"] ?: "$id.${it["name"]}"
  }

  /** Each extension with its qualified extension point name. */
  val extensions: List<Pair<String, XmlElement>> = root.all("extensions").flatMap { group ->
    val ns = group["defaultExtensionNs"] ?: group["xmlns"] ?: "com.intellij"
    group.children.map { "$ns.${it.tag}" to it }
  }

  val applicationListeners: List<XmlElement> = root.all("applicationListeners").flatMap { it.all("listener") }
  val projectListeners: List<XmlElement> = root.all("projectListeners").flatMap { it.all("listener") }
  val actions: List<XmlElement> = root.all("actions").flatMap { it.children }

  companion object {
    fun load(loader: ClassLoader = PluginXml::class.java.classLoader): PluginXml {
      val stream = loader.getResourceAsStream("META-INF/plugin.xml") ?: error("META-INF/plugin.xml is not on the class path")
      val doc = stream.use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
      return PluginXml(convert(doc.documentElement))
    }

    private fun convert(element: Element): XmlElement {
      val attrs = LinkedHashMap<String, String>()
      for (i in 0 until element.attributes.length) element.attributes.item(i).let { attrs[it.nodeName] = it.nodeValue }
      val children = ArrayList<XmlElement>()
      val nodes = element.childNodes
      for (i in 0 until nodes.length) {
        val node = nodes.item(i)
        if (node.nodeType == Node.ELEMENT_NODE) children += convert(node as Element)
      }
      return XmlElement(element.tagName, attrs, children, element.textContent.trim())
    }
  }
}
