package torn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import torn.editor.Version;

/**
 * Runs against the built jar (failsafe): Version reads the jar's manifest. It stays out of package
 * torn.editor, which would otherwise be defined from the test classes, with no manifest.
 */
public class VersionTest {

    @Test
    public void readsTheManifestAndChecksCompatibility() {
        // These values come from the manifest of the jar built for this test.
        assertEquals("70", Version.getLibraryBuildNumber());
        assertEquals("1.0", Version.getLibrarySpecification());
        assertEquals("torn.editor", Package.getPackage("torn.editor").getSpecificationTitle());
        // Build 70 accepts 65 and itself, but neither the older 60 nor the newer 71.
        assertTrue(Version.isCompatibleWith(65));
        assertTrue(Version.isCompatibleWith(70));
        assertFalse(Version.isCompatibleWith(60));
        assertFalse(Version.isCompatibleWith(71));
    }
}
