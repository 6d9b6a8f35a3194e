package com.intellij.docker.ui.utils

import com.intellij.docker.runtimes.DockerRuntime
import com.intellij.docker.view.DockerMainServiceViewContributor
import com.intellij.execution.services.ServiceViewManager

/** Expands the runtime's node in the Services view. */
fun DockerRuntime.expand() {
  ServiceViewManager.getInstance(project).expand(this, DockerMainServiceViewContributor::class.java)
}

/**
 * Both functions compile to a static expand(DockerRuntime) in this file's class, so this one needs
 * its own JVM name.
 */
@JvmName("expandRuntime")
fun expand(runtime: DockerRuntime): Unit = runtime.expand()

/** Selects the runtime's node in the Services view and shows the view. */
fun DockerRuntime.select() {
  ServiceViewManager.getInstance(project).select(this, DockerMainServiceViewContributor::class.java, true, false)
}

/**
 * Both functions compile to a static select(DockerRuntime) in this file's class, so this one needs
 * its own JVM name.
 */
@JvmName("selectRuntime")
fun select(runtime: DockerRuntime): Unit = runtime.select()

/**
 * Splits a name into alternating runs of digits and non-digits, so "c10" gives ["c", "10"].
 */
private val NUMBER_OR_TEXT = Regex("\\d+|\\D+")

/** Natural order of names: case-insensitive, runs of digits compared as numbers ("c2" before "c10"). */
private val NATURAL_ORDER = Comparator<String> { a, b ->
  val pa = NUMBER_OR_TEXT.findAll(a.lowercase()).map { it.value }.toList()
  val pb = NUMBER_OR_TEXT.findAll(b.lowercase()).map { it.value }.toList()
  // Compares the parts pairwise, only as far as the shorter list goes.
  for (i in 0 until minOf(pa.size, pb.size)) {
    val x = pa[i]; val y = pb[i]
    // Each match is non-empty, so x[0] exists. Two digit runs compare as BigInteger, so runs of
    // any length don't overflow. "c2" against "c10" compares 2 with 10 and puts "c2" first. "007"
    // equals "7".
    val c = if (x[0].isDigit() && y[0].isDigit()) x.toBigInteger().compareTo(y.toBigInteger()) else x.compareTo(y)
    if (c != 0) return@Comparator c
  }
  // When every shared part is equal, the name with fewer parts comes first, so "c" comes before
  // "c1". Names that differ only in case compare as 0 and keep their input order.
  pa.size - pb.size
}

/** The runtimes in natural order of their names, as the tree lists them. */
fun <T : DockerRuntime> Collection<T>.withNaturalSorting(): List<T> = sortedWith(compareBy(NATURAL_ORDER) { it.presentableName })

/**
 * Java callers see this as withNaturalSortingOf.
 */
@JvmName("withNaturalSortingOf")
fun <T : DockerRuntime> withNaturalSorting(runtimes: List<T>): List<T> = runtimes.withNaturalSorting()
