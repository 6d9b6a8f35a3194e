// Stand-in for the IDE platform's usage statistics: one reported metric.
package com.intellij.internal.statistic.beans

data class MetricEvent(val eventId: String, val data: Map<String, Any?>)
