/*
 * Supplies code completion for a Docker CLI text field by delegating to a CliCompletionHelper
 * built from the given validator and option model. getPrefix returns the helper's normalized
 * prefix. addCompletionVariants runs the helper's suspending search and turns each reported option
 * and completion string into a lookup element with a description, a trailing space and a priority.
 */
package com.intellij.docker.deployment.ui.completion

import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.docker.agent.cli.model.CliCompletionHelper
import com.intellij.docker.agent.cli.model.DockerCliOption
import com.intellij.docker.agent.cli.model.NormalizedCommandLine
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.openapi.project.DumbAware
import com.intellij.util.TextFieldCompletionProvider

import org.apache.commons.cli.Option

class DockerCliCompletionProvider(validator: NormalizedCommandLine.CliValidator, model: Map<String, DockerCliOption>) :
  TextFieldCompletionProvider(true), DumbAware {
  private val myHelper = CliCompletionHelper(validator, model)

  override fun getPrefix(currentTextPrefix: String): String {
    return myHelper.normalizePrefix(currentTextPrefix)
  }

  override fun addCompletionVariants(text: String, offset: Int, prefix: String, result: CompletionResultSet) {
    // Blocks on the helper's suspend call while still honouring cancellation of the completion
    // process.
    return runBlockingCancellable {
      myHelper.addCompletionVariants(text, offset, prefix) { opt, completion ->
        result.addElement(createLookupElement(opt, completion))
      }
    }
  }

  /**
   * Short option spellings get priority 2.0 against 1.0 for the rest, so they sort above other
   * spellings in the list.
   */
  private fun createLookupElement(opt: Option, opts: String): LookupElement {
    return LookupElementBuilder
      .create(opts)
      .withTypeText(myHelper.createElementDescription(opt, opts), true)
      .withSpace()
      .withPriority(if (CliCompletionHelper.isShortOpt(opts)) 2.0 else 1.0)
  }
}
