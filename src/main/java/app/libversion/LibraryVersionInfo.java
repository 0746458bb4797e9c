package app.libversion;

import java.util.Iterator;
import java.util.Set;

/** 返回有关将包含版本信息的已安装库的信息的实现。 */
public class LibraryVersionInfo implements VersionInfo {
  public final InfoProvider infoProvider;
  public final String versionString;

  /**
   * Initializes LibraryVersionInfo. Joins {@code libraryVersions} together into a single version
   * string.
   *
   * @param libraryVersions represents a set of Library Versions
   */
  public LibraryVersionInfo(Set<HostFragment> libraryVersions, InfoProvider infoProvider) {
    // The string is built once here, so later changes to the set are not reflected.
    this.versionString = joinVersions(libraryVersions);
    this.infoProvider = infoProvider;
  }

  /** Creates a space-separated list of &lt;libraryName&gt;/&lt;version&gt; for each library. */
  public static String joinVersions(Set<HostFragment> libraryVersions) {
    StringBuilder builder = new StringBuilder();
    Iterator<HostFragment> iterator = libraryVersions.iterator();
    while (iterator.hasNext()) {
      HostFragment version = iterator.next();
      builder.append(((LibraryVersion) version).libraryName);
      builder.append('/');
      builder.append(((LibraryVersion) version).version);
      // The space goes only between entries, so there is never a trailing space.
      if (iterator.hasNext()) {
        builder.append(' ');
      }
    }
    return builder.toString();
  }

}
