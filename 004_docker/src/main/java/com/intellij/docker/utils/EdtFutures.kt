package com.intellij.docker.utils

import com.intellij.openapi.application.ApplicationManager
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/**
 * invokeLater always runs later on the UI thread, even when called from it.
 */
private val EDT_EXECUTOR = Executor { ApplicationManager.getApplication().invokeLater(it) }

/** Maps the result on the UI thread. */
fun <T, R> CompletableFuture<T>.thenApplyAsyncOnEdt(fn: (T) -> R): CompletableFuture<R> = thenApplyAsync(fn, EDT_EXECUTOR)

/** Handles a failure on the UI thread; [fn] gives the value to complete with instead. */
fun <T> CompletableFuture<T>.exceptionallyAsyncOnEdt(fn: (Throwable) -> T): CompletableFuture<T> = exceptionallyAsync(fn, EDT_EXECUTOR)
