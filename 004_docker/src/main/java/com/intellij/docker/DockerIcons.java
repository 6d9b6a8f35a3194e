package com.intellij.docker;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The plug-in's icons (blank placeholders).
 */
public final class DockerIcons {
  private DockerIcons() {}

  private static Icon blank() { return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)); }

  public static final Icon DockerComposeScaledServiceStopped = blank();
}
