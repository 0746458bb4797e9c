/*
 * Value object pairing a non-null library name with a non-null version, compared by both fields.
 */
package app.libversion;

/** A library name paired with its version. */
public final class LibraryVersion extends HostFragment {
  public final String libraryName;
  public final String version;

  public LibraryVersion(String libraryName, String version) {
    // Both fields are checked up front, so equals and hashCode can dereference them without null
    // checks.
    if (libraryName == null) {
      throw new NullPointerException("Null libraryName");
    }
    this.libraryName = libraryName;
    if (version == null) {
      throw new NullPointerException("Null version");
    }
    this.version = version;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof HostFragment) {
      HostFragment that = (HostFragment) o;
      return libraryName.equals(((LibraryVersion) that).libraryName)
          && version.equals(((LibraryVersion) that).version);
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Mixes both field hashes, so two objects that are equal by equals always hash alike.
    return (libraryName.hashCode() ^ 0xf4243) * 1000003 ^ version.hashCode();
  }

  @Override
  public String toString() {
    return "LibraryVersion{libraryName=" + libraryName + ", version=" + version + "}";
  }
}
