package app.libversion;

/** Something that describes the installed library versions. */
public interface VersionInfo {
}
