/*
 * Moves the completion popup selection down one step, or falls back to the base handler.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.openapi.editor.actionSystem.EditorActionHandler

internal class ComposeServiceCompletionPopupDownHandler(baseHandler: EditorActionHandler?) :
  ComposeServiceCompletionPopupSelectionHandler(baseHandler, direction = 1)
