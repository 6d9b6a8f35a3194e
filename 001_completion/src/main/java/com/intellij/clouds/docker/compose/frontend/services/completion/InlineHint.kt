/*
 * Groups the editor inlays that make up one inline hint as one value.
 */
package com.intellij.clouds.docker.compose.frontend.services.completion

import com.intellij.openapi.editor.Inlay

internal data class InlineHint(val inlays: List<Inlay<*>>)
