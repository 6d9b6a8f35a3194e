/*
 * Builds a dialog that edits a Docker port binding, presented as a "--publish" command-line option
 * with a container port, an optional host IP and host port, and a tcp/udp protocol tag group. Each
 * field has an init lambda that copies the model into the text field, an apply lambda that writes
 * the text back, and a validation lambda that returns a ValidationInfo or null. Host port
 * validation checks the number's range first. It then tries to bind a local socket to the chosen
 * host and port through one shared SocketValidator, to detect a port already in use. Both show
 * methods open the same dialog and differ only in what they return.
 */
package com.intellij.docker.settings

import com.intellij.docker.agent.settings.DockerPortBindingImpl
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.ui.fragmentedDialog.FragmentedDialog
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.components.JBTextField
import com.intellij.util.text.nullize
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import org.jetbrains.annotations.Nls

/**
 * The settings object is handed to the dialog as its model, and okButton, when given, replaces the
 * default OK button text.
 */
class DockerPortBindingDialog(settings: DockerPortBindingImpl, @Nls private val okButton: String? = null) {
  // Checks whether a host address/port can be used by binding a local socket to it.
  private class SocketValidator {
    /**
     * Holds the socket from the latest check, so the next call can close it before creating a new
     * one.
     */
    private lateinit var mySocket: Socket

    /**
     * Only a bind failure whose message equals the exact "already in use" text yields an error.
     * Every other outcome, including successful bind and connect or any other IOException, returns
     * null, so the port is treated as acceptable.
     */
    fun validate(host: String, port: Int): ValidationInfo? {
      // runCatching swallows any exception thrown while closing the previous socket.
      kotlin.runCatching { if (::mySocket.isInitialized) mySocket.close() }
      mySocket = Socket()
      try {
        val address = InetSocketAddress(host, port)
        try {
          mySocket.bind(address)
        }
        catch (e: IOException) {
          // Matching is by exact message text, so a bind failure reported with different wording
          // falls through to the warning below and passes validation.
          if (e.message == "Address already in use (Bind failed)") {
            return ValidationInfo(DockerBundle.message("DockerPortBindingDialog.validation.port.already.allocated", host, port))
          }
          Logger.getInstance(SocketValidator::class.java).warn(e)
          return null
        }
        // Connects the socket to the same address it was just bound to, with a 2000 ms timeout.
        mySocket.connect(address, 2000)
      }
      catch (e: IOException) {
        // A connect failure with this exact message returns null without logging, and other
        // connect or address errors are logged before returning null.
        if (e.message != "Invalid argument (connect failed)") {
          Logger.getInstance(SocketValidator::class.java).warn(e)
        }
        return null
      }
      finally {
        // Runs on every path, including the early returns inside the bind catch block.
        kotlin.runCatching { mySocket.close() }
      }
      return null
    }
  }

  /**
   * One validator is shared by all host-port validations of this dialog, so each check releases
   * the socket left by the previous one.
   */
  private val mySocketChecker: SocketValidator = SocketValidator()
  private val myDialog: FragmentedDialog.Default<DockerPortBindingImpl>

  init {
    myDialog = FragmentedDialog.Default(null,
                                        DockerBundle.message("configurable.DockerPortBindingConfigurable.display.name"),
                                        settings,
                                        popupText = DockerBundle.message("DockerPortBindingDialog.ports.binding.options"),
                                        okButtonText = okButton,
                                        optionBuilders = { val builder = this
        builder.commandLine("--publish", { val cmd = this
          cmd.staticText(JBTextField()) { val option = this
            option.emptyText = DockerBundle.message("DockerPortBindingDialog.container.port.placeholder")
            option.tooltip = DockerBundle.message("DockerPortBindingDialog.container.port.tooltip")
            // A container port of 0 is shown as an empty field, so the placeholder text appears.
            option.init = { component, model -> component.text = if (model.containerPort == 0) "" else model.containerPort.toString() }
            // Text that does not parse as an Int leaves the model's container port unchanged.
            option.apply = { component, model ->
              component.text.toIntOrNull()?.let {
                model.containerPort = it
              }
            }
            option.validation = { component, _ ->
              when {
                component.text.isBlank() -> ValidationInfo(
                  DockerBundle.message("DockerPortBindingDialog.validation.container.port.cant.be.empty"))
                else -> validatePort(component.text)
              }
            }
          }
          cmd.text(JBTextField(), DockerBundle.message("DockerPortBindingDialog.host.ip.name"), true, { val option = this
            option.emptyText = DockerBundle.message("DockerPortBindingDialog.host.ip.placeholder")
            option.tooltip = DockerBundle.message("DockerPortBindingDialog.host.ip.name")
            option.init = { component, model -> component.text = model.hostIp }
            option.apply = { component, model -> model.hostIp = component.text.nullize(true) ?: DEFAULT_HOST_IP }
            // The host IP option starts visible only when the model already has a non-blank IP.
            option.visible = { model -> !model.hostIp.isNullOrBlank() }
            option.popupDescription = DockerBundle.message("DockerPortBindingDialog.host.ip.popup.description")
            option.validation = { component, _ ->
              val ip = component.text
              when {
                // A blank IP passes, because apply substitutes the default address.
                ip.isNullOrBlank() -> null
                else -> when {
                  isValidIp(ip) -> null
                  else -> ValidationInfo(DockerBundle.message("DockerPortBindingDialog.validation.not.valid.ip", ip))
                }
              }
            }
          })
          cmd.text(JBTextField(), DockerBundle.message("DockerPortBindingDialog.host.port.name")) { val option = this
            option.emptyText = DockerBundle.message("DockerPortBindingDialog.host.port.placeholder")
            option.tooltip = DockerBundle.message("DockerPortBindingDialog.host.port.name")
            // A null host port is shown as an empty field.
            option.init = { component, model -> component.text = "${model.hostPort ?: ""}" }
            option.apply = { component, model ->
              component.text.toIntOrNull()?.let {
                model.hostPort = it
              }
            }
            option.visible = { model ->
              model.hostPort != null
            }
            // The socket check uses the model's hostIp, and a blank hostIp falls back to 0.0.0.0.
            option.validation = { component, model ->
              when {
                component.text.isBlank() -> null
                else -> validateHostPort(model.hostIp, component.text, mySocketChecker)
              }
            }
            option.popupDescription = DockerBundle.message("DockerPortBindingDialog.host.port.popup.description")
          }
        })
        builder.tagsGroup(DockerBundle.message("DockerPortBindingDialog.protocol.group.name"), { val group = this
          group.popupDescription = DockerBundle.message("DockerPortBindingDialog.protocol.group.popup.description")
          group.tag(TCP, { val tag = this
            tag.getter = { model -> model.protocol == TCP }
            // Only selecting a tag changes the protocol, and deselecting one leaves the model's
            // protocol as it was.
            tag.setter = { model, v -> if (v) {
              model.protocol = TCP
            } }
          })
          group.tag(UDP, { val tag = this
            tag.getter = { model -> model.protocol == UDP }
            tag.setter = { model, v -> if (v) {
              model.protocol = UDP
            } }
          })
        })
      },
                                        )
  }

  fun showAndGetResult(): DockerPortBindingImpl? {
    // The dialog's nullable result is cast back to DockerPortBindingImpl.
    return myDialog.showAndGet() as DockerPortBindingImpl?
  }

  fun showAndGet(): Boolean {
    // Reports true whenever the dialog returns a non-null result.
    return myDialog.showAndGet() != null
  }

  companion object {
    private const val DEFAULT_HOST_IP = "0.0.0.0"

    @NlsSafe
    private const val TCP = "tcp"

    @NlsSafe
    private const val UDP = "udp"

    private fun isValidIp(ip: String): Boolean {
      val regexp = Regex("^((0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)\\.){3}(0|1\\d?\\d?|2[0-4]?\\d?|25[0-5]?|[3-9]\\d?)$")
      return regexp.matches(ip)
    }

    /**
     * Port 0 is accepted. For example, "abc" yields the not-valid-port message, and both "-1" and
     * "70000" yield the range message.
     */
    private fun validatePort(port: @NlsSafe String): ValidationInfo? {
      val integer = port.toIntOrNull()
      return when {
        integer == null -> ValidationInfo(DockerBundle.message("DockerPortBindingDialog.validation.not.valid.port", port))
        integer < 0 -> ValidationInfo(DockerBundle.message("DockerPortBindingDialog.validation.not.valid.port.range"))
        integer >= 65536 -> ValidationInfo(DockerBundle.message("DockerPortBindingDialog.validation.not.valid.port.range"))
        else -> null
      }
    }

    private fun validateHostPort(hostIp: String?, port: String, validator: SocketValidator): ValidationInfo? {
      validatePort(port)?.let {
        return it
      }
      val host = hostIp.nullize(true) ?: DEFAULT_HOST_IP
      return validator.validate(host, port.toInt())
    }
  }
}
