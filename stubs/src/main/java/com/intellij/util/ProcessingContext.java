// Stand-in for the IDE platform's ProcessingContext: scratch data of one pattern match.
package com.intellij.util;

import com.intellij.openapi.util.UserDataHolderBase;

public class ProcessingContext extends UserDataHolderBase {}
