// Stand-in for the station component's Toolbox app status: whether the Toolbox app is on this machine, rechecked on request.
package com.intellij.station.core.toolbox

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ToolboxStatusService {
  val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private val installed = MutableStateFlow(false)
  val isToolboxInstalled: StateFlow<Boolean> get() = installed

  fun scheduleUpdateToolboxStatus() {
    coroutineScope.launch { installed.value = ToolboxDiscovery.findToolbox() != null }
  }

  companion object {
    private val service by lazy { ToolboxStatusService() }
    @JvmStatic fun getInstance(): ToolboxStatusService = service
  }
}
