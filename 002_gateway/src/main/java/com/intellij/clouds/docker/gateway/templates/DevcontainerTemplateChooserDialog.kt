/*
 * Shows a dialog where the user picks a devcontainer template, a target folder and the template's
 * option values, then returns those choices through public getters. The UI is built by
 * createCenterPanel, which init() calls, and it stores its components in nullable fields. The init
 * block then fills the dependent rows for the preselected template. Later combo changes go through
 * updateOnSelection, and edits to the location or to the auto-compute checkbox refresh the preview
 * of the folder that computeWorkingDir will return.
 */
package com.intellij.clouds.docker.gateway.templates

import com.intellij.clouds.docker.gateway.DockerGatewayBundle
import com.intellij.docker.agent.devcontainers.feautures.TemplateData
import com.intellij.docker.agent.devcontainers.feautures.getDevcontainerTemplates
import com.intellij.docker.agent.util.isEmpty
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.observable.properties.AtomicProperty
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.util.text.Strings
import com.intellij.ui.DocumentAdapter
import com.intellij.ui.JBColor
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.Align
import com.intellij.ui.dsl.builder.BottomGap
import com.intellij.ui.dsl.builder.Cell
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.Row
import com.intellij.ui.dsl.builder.RowLayout
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.builder.selected
import com.intellij.ui.dsl.builder.text
import com.intellij.ui.dsl.listCellRenderer.listCellRenderer
import com.intellij.ui.layout.selectedValueMatches
import com.intellij.util.ui.JBDimension
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.SwingHelper
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.ListCellRenderer
import javax.swing.event.DocumentEvent

class DevcontainerTemplateChooserDialog(private val initialLocation: Path) : DialogWrapper(false) {

  /**
   * This field and the component fields below stay null until createCenterPanel runs under init(),
   * which is why the helper methods reach them through ?. calls.
   */
  private var locationComponent: TextFieldWithBrowseButton? = null
  private var optionsPanel: OptionsPanel? = null
  private var templatesCombo: ComboBox<TemplateData>? = null
  private var descriptionField: Cell<JEditorPane>? = null
  private var publisherPane: JEditorPane? = null
  private var templatePageUrl: String? = null
  private var templateLink: ActionLink? = null
  private var optionsGroup: Row? = null
  private var finalLocationInfoCell: Cell<JEditorPane>? = null
  /**
   * Drives the visibility of the preview row, and computeWorkingDir reads it to decide whether the
   * typed path is used exactly as entered.
   */
  private val computeLocationAutomatically = AtomicProperty(true)
  /**
   * Mirrors the customizations checkbox; isGenerateCustomizations returns it even while the
   * checkbox is disabled.
   */
  private var generateCustomizationSection: Boolean = true

  init {
    // Must run first, because it builds the panel that assigns templatesCombo, which the next
    // lines dereference with !!.
    init()
    title = DockerGatewayBundle.message("devcontainer.dialog.title.create.configuration")
    isResizable = false
    // The combo's initial selection is set before its onChanged listener is registered, so the
    // description, options and preview rows have to be filled here.
    updateOnSelection(templatesCombo!!.selectedItem as TemplateData)
  }

  override fun createCenterPanel(): JComponent =
    panel {
      row(DockerGatewayBundle.message("DevcontainerTemplateChooserDialog.location")) {
        locationComponent = textFieldWithBrowseButton(
          FileChooserDescriptor(false, true, false, false, false, false),
          null,
          { it.path },
        ).align(Align.FILL).component.apply {
          text = initialLocation.toString()
          // Every edit to the path text recomputes the generated-location preview.
          textField.document.addDocumentListener(object : DocumentAdapter() {
            override fun textChanged(e: DocumentEvent) {
              updateLocationInfo()
            }
          })
        }
      }
      row {
        checkBox(DockerGatewayBundle.message("DevcontainerTemplateChooserDialog.checkbox.compute.location.automatically"))
          .onChanged {
            computeLocationAutomatically.set(it.isSelected)
            updateLocationInfo()
          }.selected(computeLocationAutomatically.get())
      }
      row {
        // Starts empty; updateLocationInfo writes the resolved folder into it.
        finalLocationInfoCell = comment("")
      }.visibleIf(computeLocationAutomatically)
      row(DockerGatewayBundle.message("devcontainer.template.border.title.template")) {
        val templates = getDevcontainerTemplates()
        templatesCombo = comboBox(templates).applyToComponent {
          minimumAndPreferredWidth = PREFERRED_TEMPLATE_LIST_WIDTH
          // The renderer gets a narrower width than the combo, and the name plus the truncated
          // description must fit inside it.
          renderer = createTemplateListCellRenderer(PREFERRED_TEMPLATE_LIST_WIDTH - 35)
          isSwingPopup = false
          selectedItem = templates.firstOrNull { it.name == "Default" }
        }.onChanged {
          updateOnSelection(it.selectedItem as TemplateData)
        }.component
      }.layout(RowLayout.INDEPENDENT)
      indent {
        row {
          // The link text starts empty and updateOnSelection fills it; a click opens the page only
          // when a documentation URL is set.
          templateLink = link("") {
            templatePageUrl?.let {
              BrowserUtil.browse(it)
            }
          }.applyToComponent {
            setExternalLinkIcon()
          }.component
        }
        row {
          descriptionField = comment("", DESCRIPTION_TEXT_MAX_WIDTH)
        }
        row {
          comment(DockerGatewayBundle.message("devcontainer.template.label.publisher")).gap(RightGap.SMALL)
          publisherPane = comment("").component
        }
      }
      // Hidden by updateOnSelection when the selected template has no visible option editors.
      optionsGroup = group(DockerGatewayBundle.message("devcontainer.template.border.title.options")) {
        row {
          optionsPanel = OptionsPanel()
          cell(JBScrollPane(optionsPanel).apply {
            // Caps the height of the options list so long option sets scroll instead of growing
            // the dialog.
            maximumSize = JBDimension(maximumSize.width, MAX_OPTION_LIST_HEIGHT)
            preferredSize = JBDimension(PREFERRED_TEMPLATE_LIST_WIDTH, MAX_OPTION_LIST_HEIGHT)
          })
        }
      }
      row {
        checkBox(DockerGatewayBundle.message("devcontainer.template.generate.customizations.label"))
          .onChanged {
            generateCustomizationSection = it.isSelected
          }.selected(generateCustomizationSection)
          .contextHelp(DockerGatewayBundle.message("devcontainer.template.customizations.hint"))
          .enabledIf(templatesCombo!!.selectedValueMatches { it?.owner != "JetBrains" })

        bottomGap(BottomGap.MEDIUM)
      }
    }.withBorder(JBUI.Borders.customLineBottom(JBColor.lightGray))

  fun isGenerateCustomizations(): Boolean = generateCustomizationSection

  // When computed automatically, files go into ".devcontainer", or into a unique template-named subfolder if it is not empty
  private fun computeWorkingDir(): Path {
    val location = Paths.get(locationComponent!!.text)
    if (!computeLocationAutomatically.get())
      return location
    // For "/p/.devcontainer" that exists and has contents, with template id "a/b/python", the
    // result comes from generateUniqueFolderName("/p/.devcontainer/python"). For "/p" whose
    // ".devcontainer" folder is missing or empty, the result is "/p/.devcontainer".
    return if (location.endsWith(".devcontainer")) {
      if (Files.exists(location) && !location.isEmpty())
        generateUniqueFolderName(location.resolve(computeTemplateFolderNameFromTemplateData()))
      else
        location
    }
    else {
      val devcontainerFolder = location.resolve(".devcontainer")
      if (Files.exists(devcontainerFolder) && !devcontainerFolder.isEmpty()) {
        generateUniqueFolderName(devcontainerFolder.resolve(computeTemplateFolderNameFromTemplateData()))
      }
      else {
        devcontainerFolder
      }
    }
  }

  private fun computeTemplateFolderNameFromTemplateData(): String {
    val id = (templatesCombo!!.selectedItem as TemplateData).id
    // For the id "org/templates/docker-in-docker" this yields "docker-in-docker" and then
    // "docker_in_docker"; an id with no '/' is used whole.
    val folderName = id.substringAfterLast('/')
    return folderName.replace(Regex("[^a-zA-Z0-9]"), "_")
  }


  private fun updateLocationInfo() {
    // The null check covers listeners that fire while the panel is still being built, before the
    // combo has been assigned.
    if (templatesCombo != null && computeLocationAutomatically.get()) {
      finalLocationInfoCell?.text("Files will be generated in: ${computeWorkingDir()}")
    }
  }

  private fun updateOnSelection(template: TemplateData) {
    descriptionField?.let {
      it.component.text = template.description
    }
    publisherPane?.let {
      // A null or empty publisher shows the localized "unknown" text.
      it.text = if (Strings.isEmpty(template.publisher)) DockerGatewayBundle.message("devcontainer.template.publisher.unknown") else template.publisher
    }
    templatePageUrl = template.documentationURL
    templateLink?.let {
      it.text = template.documentationURL
    }
    optionsPanel?.setup(template.options)
    // When the options panel is absent, or none of its editors are visible, the whole options
    // group is hidden.
    optionsGroup?.visible(optionsPanel?.editors?.any { it.isVisible } ?: false)
    updateLocationInfo()
    // The description and options change height between templates, and the dialog is not
    // resizable, so it is repacked.
    pack()
  }


  /**
   * Collects only visible editors whose id and value are both non-null; if two editors share an
   * id, the later one overwrites the earlier.
   */
  fun getOptions(): Map<String, String> {
    val result = mutableMapOf<String, String>()
    optionsPanel?.let { panel ->
      panel.editors.filter { it.isVisible }.forEach { optionEditor ->
        val optionId = optionEditor.optionId ?: return@forEach
        val optionValue = optionEditor.optionValue ?: return@forEach
        result[optionId] = optionValue
      }
    }
    return result
  }

  fun getWorkingDir(): Path {
    return computeWorkingDir()
  }

  /**
   * Reads the live combo selection, so it is meaningful only after the dialog has been built.
   */
  fun getSelectedTemplate() = templatesCombo?.selectedItem as TemplateData

  private fun createTemplateListCellRenderer(listWidth: Int): ListCellRenderer<TemplateData> = listCellRenderer("") {
    text(value.name)

    // A negative index is the combo's closed display, which shows just the name; rows in the popup
    // also get the grey description.
    if (index >= 0) {
      val fm = list.getFontMetrics(font)
      value.description?.let {
        // If the name takes 120 px of a 400 px list width, the description is cut with an ellipsis
        // to fit 280 px; if the name fills the width, no description is shown.
        val remWidth = listWidth - fm.stringWidth(value.name)
        if (remWidth > 0) {
          val s = SwingHelper.truncateStringWithEllipsis(it, remWidth, fm)
          text(s) {
            foreground = greyForeground
          }
        }
      }
    }
  }

  companion object {
    private const val DESCRIPTION_TEXT_MAX_WIDTH = 100
    /**
     * Scaled with JBUI.scale, so the list width and option height follow the screen scaling.
     */
    private val PREFERRED_TEMPLATE_LIST_WIDTH: Int = JBUI.scale(500)
    private val MAX_OPTION_LIST_HEIGHT: Int = JBUI.scale(100)
  }
}
