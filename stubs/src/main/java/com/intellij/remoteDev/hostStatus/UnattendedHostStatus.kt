// Stand-in for the host platform's status of a remote backend.
package com.intellij.remoteDev.hostStatus

class UnattendedHostStatus
