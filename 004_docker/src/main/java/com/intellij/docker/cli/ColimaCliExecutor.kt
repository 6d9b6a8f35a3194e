package com.intellij.docker.cli

import com.intellij.docker.agent.cli.ColimaCli

/**
 * ColimaCli implementation running the colima executable.
 */
class ColimaCliExecutor : CliExecutor("colima"), ColimaCli
