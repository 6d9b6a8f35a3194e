// Stand-in for the IDE platform's icon set: blank placeholders.
package com.intellij.icons;

import java.awt.image.BufferedImage;
import javax.swing.Icon;
import javax.swing.ImageIcon;

public final class AllIcons {
  private static Icon blank() { return new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB)); }

  public static final class General {
    public static final Icon GearPlain = blank();
  }

  public static final class Providers {
    public static final Icon Postgresql = blank();
    public static final Icon Mysql = blank();
    public static final Icon Redis = blank();
    public static final Icon Mariadb = blank();
    public static final Icon MongoDB = blank();
    public static final Icon Elasticsearch = blank();
    public static final Icon Kafka = blank();
  }
}
