// Stand-in for the IDE platform's icon set: blank placeholders for the icons the plug-in names.
package com.intellij.icons;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

/**
 * Every icon here is a blank 16-pixel EmptyIcon, unlike the platform's icons, which draw images.
 */
public final class AllIcons {
  public static final class Actions {
    public static final Icon Annotate = EmptyIcon.create(16);
    public static final Icon Cancel = EmptyIcon.create(16);
    public static final Icon Checked = EmptyIcon.create(16);
    public static final Icon CloseHovered = EmptyIcon.create(16);
    public static final Icon Collapseall = EmptyIcon.create(16);
    public static final Icon Commit = EmptyIcon.create(16);
    public static final Icon Copy = EmptyIcon.create(16);
    public static final Icon DeleteTag = EmptyIcon.create(16);
    public static final Icon Download = EmptyIcon.create(16);
    public static final Icon Edit = EmptyIcon.create(16);
    public static final Icon Execute = EmptyIcon.create(16);
    public static final Icon Expandall = EmptyIcon.create(16);
    public static final Icon Find = EmptyIcon.create(16);
    public static final Icon GC = EmptyIcon.create(16);
    public static final Icon Preview = EmptyIcon.create(16);
    public static final Icon Refresh = EmptyIcon.create(16);
  }
  public static final class Debugger {
    public static final Icon Db_db_object = EmptyIcon.create(16);
    public static final Icon Frame = EmptyIcon.create(16);
  }
  public static final class General {
    public static final Icon Add = EmptyIcon.create(16);
    public static final Icon BalloonError = EmptyIcon.create(16);
    public static final Icon Beta = EmptyIcon.create(16);
    public static final Icon Error = EmptyIcon.create(16);
    public static final Icon GearPlain = EmptyIcon.create(16);
    public static final Icon InlineAdd = EmptyIcon.create(16);
    public static final Icon InlineAddHover = EmptyIcon.create(16);
    public static final Icon InspectionsOK = EmptyIcon.create(16);
  }
  public static final class Ide {
    public static final Icon FatalError = EmptyIcon.create(16);
  }
  public static final class Nodes {
    public static final Icon Deploy = EmptyIcon.create(16);
    public static final Icon Folder = EmptyIcon.create(16);
    public static final Icon Symlink = EmptyIcon.create(16);
    public static final Icon Toolbox = EmptyIcon.create(16);
  }
  public static final class Providers {
    public static final Icon Elasticsearch = EmptyIcon.create(16);
    public static final Icon Kafka = EmptyIcon.create(16);
    public static final Icon Mariadb = EmptyIcon.create(16);
    public static final Icon MongoDB = EmptyIcon.create(16);
    public static final Icon Mysql = EmptyIcon.create(16);
    public static final Icon Postgresql = EmptyIcon.create(16);
    public static final Icon Redis = EmptyIcon.create(16);
  }
  public static final class RunConfigurations {
    public static final Icon TestIgnored = EmptyIcon.create(16);
  }
}
