package app.libversion;

/** The base type of a library name and version pair (LibraryVersion). */
public abstract class HostFragment {
}
