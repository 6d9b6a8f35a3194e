// Stand-in for the IDE platform's Services view API: marks a contributor whose children are loaded only when expanded.
package com.intellij.execution.services

interface ServiceViewLazyContributor
