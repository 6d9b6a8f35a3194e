/*
 * Adds small LookupElement extensions, used by the Docker CLI completion provider, that set a sort
 * priority or append a space after insertion.
 */
@file:JvmName("DockerCliCompletionProviderKt")

package com.intellij.docker.deployment.ui.completion

import com.intellij.codeInsight.TailTypes
import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.codeInsight.lookup.TailTypeDecorator

internal fun LookupElement.withPriority(priority: Double) = PrioritizedLookupElement.withPriority(this, priority)

internal fun LookupElement.withSpace() = TailTypeDecorator.withTail(this, TailTypes.insertSpaceType())
