package app.libversion;

/** Keeps the set of library versions that LibraryVersionInfo is built with. */
public class InfoProvider {
}
