// Stand-in for the IDE platform's ConcurrentList: a list safe for concurrent adds.
package com.intellij.util.containers

interface ConcurrentList<E> : MutableList<E>

class LockFreeCopyOnWriteArrayList<E> : ConcurrentList<E>, MutableList<E> by java.util.concurrent.CopyOnWriteArrayList()
