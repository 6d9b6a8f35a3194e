package com.intellij.docker.view.details.image.layers

import com.intellij.docker.agent.image.layers.DockerImageLayersAnalyzer.Layer

// The size column's text: the layer's size as the image history gives it
internal object DockerImageLayersTabMyLayersTableClosure2x1x3 : (Layer) -> String? {
  /**
   * Returned as given, with no formatting here. Null when the layer has no size.
   */
  override fun invoke(layer: Layer): String? = layer.size
}
