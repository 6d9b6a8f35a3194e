// The console host: a stand-in for the IDE platform that starts this plug-in the way the IDE does and lets a user
// drive it from a console. It reads META-INF/plugin.xml, creates the application and a project on a folder,
// registers what the descriptor declares, then reads commands from stdin or a script file (`help` lists them).
package host

import com.intellij.execution.Executor
import com.intellij.execution.RunManager
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.execution.impl.RunDialog
import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.runners.ProgramRunner
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus
import com.intellij.util.messages.Topic
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.launch

class ConsoleHost(projectDir: Path, configDir: Path, val out: PrintStream = System.out, unitTestMode: Boolean = false) {
  val plugin: PluginXml = PluginXml.load()
  val application = HostApplication(configDir, unitTestMode)
  /** Everything the descriptor declared, as "kind: name" lines, and what could not be loaded. */
  val registered = ArrayList<String>()
  val failures = ArrayList<String>()
  val project: HostProject

  init {
    System.setProperty("java.awt.headless", "true")
    ApplicationManager.setApplication(application)
    registerExtensions()
    // the database plug-in beside this one (a stand-in) contributes its side of the Docker integration
    application.extensionsArea.registerExtension("com.intellij.docker.databaseIntegration", com.intellij.database.docker.DatabaseDockerIntegration(), application)
    // and so does the YAML plug-in (a stand-in): the services' declarations in compose files
    application.extensionsArea.registerExtension("com.intellij.docker.composeNavigatableHelper", org.jetbrains.yaml.docker.YAMLComposeNavigatableHelper(), application)
    registerListeners(plugin.applicationListeners, application.messageBus, "application listener")
    application.messageBus.syncPublisher(com.intellij.ide.AppLifecycleListener.TOPIC).appStarted()
    registerActions()
    project = openProject(projectDir.toAbsolutePath().normalize())
    // a project the plug-in opens (e.g. inside a container) opens beside the first one
    com.intellij.ide.impl.ProjectUtil.opener = { path, _ -> openProject(path).also { out.println("[open project] $path") } }
    // the host has just loaded the plug-in, which is now installed
    com.intellij.openapi.extensions.PluginId.getId(plugin.id).let { com.intellij.ide.plugins.PluginManagerCore.installed[it] = com.intellij.ide.plugins.PluginManagerCore.InstalledPlugin(it, plugin.version) }
    // The platform publishes pluginLoaded only for a plug-in loaded without a restart; this host
    // publishes it for its own plug-in at every start, after the first project has opened.
    application.messageBus.syncPublisher(com.intellij.ide.plugins.DynamicPluginListener.TOPIC).pluginLoaded(object : com.intellij.ide.plugins.IdeaPluginDescriptor {
      override val pluginId = com.intellij.openapi.extensions.PluginId.getId(plugin.id)
      override val name = plugin.id
    })
    failures.forEach { out.println("[host] $it") }
  }

  private fun openProject(dir: Path): HostProject = HostProject(dir, application).also {
    registerServices(it, "projectService")
    registerListeners(plugin.projectListeners, it.messageBus, "project listener")
    application.projects += it
    application.messageBus.syncPublisher(ProjectManager.TOPIC).projectOpened(it)
    // then its startup activities run in the background, as the platform runs them
    for (activity in ExtensionPointName<ProjectActivity>("com.intellij.postStartupActivity").extensionList) {
      it.coroutineScope.launch { activity.execute(it) }
    }
  }

  private fun loadClass(name: String, what: String): Class<*>? = try {
    Class.forName(name)
  }
  catch (e: Throwable) {
    failures += "cannot load class $name ($what): $e"; null
  }

  private fun registerExtensions() {
    registerServices(application, "applicationService")
    for ((point, element) in plugin.extensions) {
      if (point == "com.intellij.applicationService" || point == "com.intellij.projectService") continue
      HostExtensionsArea.IMPLEMENTATION_ATTRIBUTES.firstNotNullOfOrNull { element[it] }?.let { loadClass(it, point) ?: return@let null }
      application.extensionsArea.elements.getOrPut(point) { ArrayList() } += element
      registered += "extension $point: ${HostExtensionsArea.IMPLEMENTATION_ATTRIBUTES.firstNotNullOfOrNull { element[it] } ?: element.attributes}"
    }
    for (name in plugin.extensionPoints.keys) registered += "extension point $name"
  }

  private fun registerServices(container: Container, tag: String) {
    for ((point, element) in plugin.extensions) {
      if (point != "com.intellij.$tag") continue
      val impl = element["serviceImplementation"] ?: continue
      val iface = element["serviceInterface"] ?: impl
      if (loadClass(impl, tag) == null || loadClass(iface, tag) == null) continue
      container.registrations[iface] = impl
      registered += "$tag $iface"
    }
  }

  private fun registerListeners(listeners: List<XmlElement>, bus: MessageBus, what: String) {
    for (element in listeners) {
      val listenerClass = element["class"]?.let { loadClass(it, what) } ?: continue
      val topicClass = element["topic"]?.let { loadClass(it, what) } ?: continue
      try {
        @Suppress("UNCHECKED_CAST")
        bus.connect().subscribe(Topic(topicClass as Class<Any>), application.instantiateClass(listenerClass, null))
        registered += "$what ${listenerClass.name} on ${topicClass.name}"
      }
      catch (e: Throwable) {
        failures += "cannot create $what ${listenerClass.name}: $e"
      }
    }
  }

  private fun registerActions() {
    fun register(element: XmlElement, parent: DefaultActionGroup?) {
      when (element.tag) {
        "action", "group" -> {
          val className = element["class"] ?: if (element.tag == "group") DefaultActionGroup::class.java.name else return
          val action = loadClass(className, "action ${element["id"]}")?.let {
            try {
              // Every declared action and group is created at start; the platform registers a stub
              // for each declared action and creates the action only when it is first needed.
              application.instantiateClass(it, null) as AnAction
            }
            catch (e: Throwable) {
              failures += "cannot create action ${element["id"]}: $e"; null
            }
          } ?: return
          element["text"]?.let { action.templatePresentation.text = it }
          element["description"]?.let { action.templatePresentation.description = it }
          if (element["popup"] == "true") action.templatePresentation.isPopupGroup = true
          val id = element["id"] ?: className
          application.actionManager.registerAction(id, action)
          registered += "${element.tag} $id"
          parent?.add(action)
          element.children.forEach { register(it, action as? DefaultActionGroup) }
        }
        "reference" -> application.actionManager.getAction(element["ref"] ?: element["id"] ?: return)?.let { parent?.add(it) }
        "separator" -> parent?.addSeparator()
        "add-to-group" -> {}
      }
    }
    plugin.actions.forEach { register(it, null) }
    // Only top-level elements and their direct children are searched for add-to-group here; the
    // platform honours add-to-group on an action or group at any depth.
    for (element in plugin.actions.flatMap { listOf(it) + it.children }) {
      val action = element["id"]?.let { application.actionManager.getAction(it) } ?: continue
      for (target in element.all("add-to-group")) {
        (application.actionManager.getAction(target["group-id"] ?: continue) as? DefaultActionGroup)?.add(action)
      }
    }
  }

  /** Runs one command line; returns false when the host should stop. */
  fun execute(line: String): Boolean {
    val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (words.isEmpty() || words[0].startsWith("#")) return true
    when (words[0]) {
      "quit", "exit" -> return false
      "help" -> COMMANDS.forEach { (name, text) -> out.println("  $name — $text") }
      "registered" -> registered.forEach { out.println(it) }
      "failures" -> failures.forEach { out.println(it) }
      "actions" -> application.actionManager.getActionIdList("").forEach { out.println(it) }
      "save" -> FileDocumentManager.getInstance().saveAllDocuments().also { application.saveAll() }
      "settings" -> openSettings(words.drop(1).joinToString(" "))
      "services" -> servicesTree.print()
      "project" -> selectProject(words.getOrNull(1)?.toIntOrNull())
      "registry", "details", "fill" -> NodeDetails.execute(words, servicesTree)
      "file-action" -> FileActions(project, out).execute(words)
      "press" -> PressCommand.execute(words, servicesTree)
      "navigate" -> servicesTree.navigate(words.getOrNull(1)?.toIntOrNull())
      "rename", "move" -> FileActions(project, out).relocate(words)
      "action" -> words.getOrNull(1)?.let { id -> servicesTree.runAction(id, words.drop(2).mapNotNull { it.toIntOrNull() }) }
      "delete" -> servicesTree.delete(words.drop(1).mapNotNull { it.toIntOrNull() })
      "runs" -> RunManager.getInstance(project).allSettings.forEach { out.println(it.name) }
      "run", "edit-run" -> {
        val settings = RunManager.getInstance(project).findConfigurationByName(line.trim().substringAfter(' ', "").trim())
        when {
          settings == null -> out.println("No run configuration '${line.trim().substringAfter(' ', "")}'; type runs")
          words[0] == "edit-run" -> RunDialog.editConfiguration(project, settings, "Edit Run Configuration")
          else -> runConfiguration(settings)
        }
      }
      "new-run" -> RunConfigurationCommands.newRun(this, words)
      "before-run" -> RunConfigurationCommands.addBeforeRun(this, words)
      "wait" -> {
        Thread.sleep((words.getOrNull(1)?.toDoubleOrNull() ?: 1.0).times(1000).toLong())
        java.awt.EventQueue.invokeAndWait {}
      }
      "terminal", "popup" -> TerminalCommands.execute(words, line)
      "tree", "toolbar" -> TreeCommands.execute(words)
      "connector" -> ConsoleWizard.execute(words)
      "chooser" -> ChooserCommand(current ?: project, out).execute(words)
      else -> if (!editorCommands.execute(words, line)) out.println("Unknown command '${words[0]}'; type help")
    }
    return true
  }

  /** Runs a stored run configuration with the Run executor and the first runner that can run it. */
  private fun runConfiguration(settings: RunnerAndConfigurationSettings) {
    val executor = Executor.RUN
    val runner = ProgramRunner.getRunner(executor.id, settings.configuration) ?: run { out.println("No runner for ${settings.name}"); return }
    if (!RunConfigurationCommands.runBeforeLaunchTasks(this, settings, executor)) {
      out.println("'${settings.name}' not started: a before-launch task failed"); return
    }
    try {
      runner.execute(ExecutionEnvironment(executor, runner, settings, project))
    }
    catch (e: Exception) {
      out.println("Cannot run ${settings.name}: ${e.message}")
    }
  }

  /** The open project that the Services commands act in (`project <n>`), the first one until another is chosen. */
  private var current: HostProject? = null
  private val servicesTrees = HashMap<HostProject, ServicesTree>()
  private val servicesTree get() = (current ?: project).let { p -> servicesTrees.getOrPut(p) { ServicesTree(p, out) } }

  private fun selectProject(n: Int?) {
    val open = application.projects.filterIsInstance<HostProject>()
    if (n != null) current = open.getOrNull(n - 1) ?: return out.println("No project $n")
    open.forEachIndexed { i, p -> out.println("${if (p == (current ?: project)) "*" else " "} ${i + 1}. ${p.basePath}") }
  }
  private val editorCommands by lazy { EditorCommands(this) }

  /** Lists the settings pages plugin.xml declares, or shows the one with the given id or name as a form. */
  private fun openSettings(name: String) {
    val pages = plugin.extensions.filter { it.first == "com.intellij.applicationConfigurable" || it.first == "com.intellij.projectConfigurable" }
      .map { it.second }
    if (name.isEmpty()) {
      pages.forEach { out.println("${it["id"]} — ${it["displayName"] ?: it["instance"]}") }
      return
    }
    val page = pages.firstOrNull { it["id"] == name || it["displayName"] == name } ?: run { out.println("No settings page '$name'"); return }
    val className = page["instance"] ?: page["provider"] ?: return
    val container: Container = if (page.tag == "projectConfigurable") project else application
    // A page declared with provider has that class cast to a configurable here; the platform
    // instead instantiates a ConfigurableProvider and takes the page from its createConfigurable.
    val configurable = container.instantiateClass(Class.forName(className), null) as com.intellij.openapi.options.UnnamedConfigurable
    ConsoleForm.editConfigurable(configurable, page["displayName"])
  }

  fun run(input: BufferedReader) {
    ConsoleIO.input = input
    ConsoleIO.out = out
    ConsoleIO.commandThread = Thread.currentThread()
    out.println("${plugin.name} (${plugin.id}) started on project ${project.basePath}; type help")
    while (true) {
      out.print("> "); out.flush()
      val line = input.readLine()
      if (ConsoleIO.handOver(line)) continue
      line ?: break
      val goOn = try {
        execute(line).also { if (line.startsWith("action ") || line.startsWith("delete ")) ConsoleIO.settle() }
      }
      catch (e: Throwable) {
        out.println("Error: $e"); true
      }
      if (!goOn) break
    }
    ConsoleIO.commandThread = null
    dispose()
  }

  /** Quitting exits the application: each open project closes (close listeners hear it), then is disposed. */
  fun dispose() {
    application.exitInProgress = true
    com.intellij.ide.impl.ProjectUtil.opener = null
    for (p in application.projects.reversed()) {
      // a listener's or a disposable's failure is logged, as the platform does, and the rest still runs
      runCatching { application.messageBus.syncPublisher(com.intellij.openapi.project.ProjectCloseListener.TOPIC).projectClosed(p) }
        .onFailure { out.println("[WARN] project close listener: $it") }
      runCatching { Disposer.dispose(p) }.onFailure { out.println("[WARN] project disposal: $it") }
    }
    com.intellij.platform.eel.provider.routedDescriptors.clear()
    TabText.selected = null
    Disposer.dispose(application)
    ApplicationManager.setApplication(null)
  }

  companion object {
    val COMMANDS = linkedMapOf(
      "help" to "lists the commands",
      "registered" to "lists what plugin.xml registered",
      "failures" to "lists the classes that plugin.xml names and the host could not load or create",
      "actions" to "lists the registered action ids",
      "save" to "writes the edited documents and the settings",
      "project" to "`project [n]` lists the open projects; with n, the Services commands (services, action, details, press) act in project n",
      "settings" to "lists the settings pages; `settings <id>` shows one as a form (a line per field, empty keeps, cancel; press <button>, wait [s]), then what it shows",
      "services" to "prints the Services tree, numbering its nodes",
      "action" to "`action <id> [n...]` runs an action with the numbered Services nodes selected",
      "wait" to "`wait [seconds]` lets background work run (1 second by default)",
      "runs" to "lists the project's run configurations",
      "run" to "`run <name>` runs a run configuration (its output goes to stdout)",
      "edit-run" to "`edit-run <name>` shows a run configuration's editor as a form, then its check's messages",
      "before-run" to "`before-run <name> <other>` adds the before-launch task Run Another Configuration <other> to <name>",
      "registry" to "`registry <key> [value]` sets or prints a registry value",
      "details" to "`details <n> [tab]` prints the details pane of a Services node (clicking its tab first)",
      "fill" to "`fill <n> <field label or number> <text>` types text into a text field of node n's details pane; `fill <n>` lists its fields",
      "delete" to "`delete <n...>` deletes the numbered Services nodes (the platform's Delete: the nodes' delete provider, with its confirmation)",
      "new-run" to "`new-run <type> <name> [connection]` adds a Docker run configuration",
      "terminal" to "`terminal <text>` types a line into the open terminal tab",
      "popup" to "`popup [n]` lists the open action popup; chooses its entry n",
      "tree" to "`tree [expand|select|open n...]` prints the open file tree tab or acts on its nodes; `tree menu [n]` lists its context menu for the selection, runs entry n",
      "toolbar" to "`toolbar [n]` lists or presses the file tree tab's toolbar buttons",
      "press" to "`press <n> <button text> [k]` clicks a button (its k-th match; or a status link) in node n's details pane, then prints the pane",
      "file-action" to "`file-action <file> <id>` runs an action of a file's context menu (a group lists its entries)",
      "navigate" to "`navigate <n>` jumps to the source of Services node n (F4), e.g. a compose service's line in its file",
      "rename" to "`rename <file> <new name>` renames a file of the project, as the project view does",
      "move" to "`move <file> <folder>` moves a file of the project into a folder of it, as the project view does",
      "connector" to "lists the connectors and the recent SSH connections screen (`connector press <text>` clicks its button or link); `connector <n>` opens one's wizard: each stage's fields, then next | back | wait [s] | cancel",
      "chooser" to "`chooser [n [folder]]` lists the file chooser's tabs and roots; with n, lists root n's files (or those of a folder below it) as the chosen project's chooser shows them",
      "quit" to "stops the host",
    )

    @JvmStatic
    fun main(args: Array<String>) {
      var projectDir = Path.of(".")
      var configDir = Path.of(System.getProperty("user.home"), ".config", "docker-plugin-host")
      var script: Path? = null
      var i = 0
      while (i < args.size) {
        when (args[i]) {
          "--project" -> projectDir = Path.of(args[++i])
          "--config" -> configDir = Path.of(args[++i])
          else -> script = Path.of(args[i])
        }
        i++
      }
      val host = ConsoleHost(projectDir, configDir)
      val reader = script?.let { Files.newBufferedReader(it) } ?: BufferedReader(InputStreamReader(System.`in`))
      host.run(reader)
      System.exit(0)
    }
  }
}
