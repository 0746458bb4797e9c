/*
 * Checks that library versions are joined as name/version pairs separated by single spaces in set
 * order, that an empty set gives an empty string, and that a missing version is refused with a
 * NullPointerException.
 */
package app.libversion;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.LinkedHashSet;
import java.util.Set;

public class LibraryVersionInfoTest {

    @Test
    public void joinsNameSlashVersionWithSpacesBetween() {
        // A LinkedHashSet keeps the insertion order that the expected string depends on.
        Set<HostFragment> versions = new LinkedHashSet<>();
        versions.add(new LibraryVersion("fire-core", "19.3.0"));
        versions.add(new LibraryVersion("kotlin", "1.3"));

        assertEquals("fire-core/19.3.0 kotlin/1.3", new LibraryVersionInfo(versions, new InfoProvider()).versionString);
        assertEquals("", LibraryVersionInfo.joinVersions(new LinkedHashSet<HostFragment>()));
    }

    @Test(expected = NullPointerException.class)
    public void versionIsRequired() {
        new LibraryVersion("fire-core", null);
    }
}
