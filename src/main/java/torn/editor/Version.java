/*
 * Reads the torn.editor package's specification and implementation versions once when the class
 * loads and prints them. It then checks a required build number against the running build.
 */
package torn.editor;

public final class Version {

    private static final String librarySpecification;
    private static final String libraryBuildNumber;

    static {
        Package pkg = Package.getPackage("torn.editor");
        librarySpecification = pkg.getSpecificationVersion();
        libraryBuildNumber = pkg.getImplementationVersion();
        System.out.println(pkg.getSpecificationTitle() + " version " + librarySpecification + "/" + libraryBuildNumber);
    }

    /**
     * Builds up to 64 form group 0, and later builds form group 1.
     */
    private static int getCompatibilityVersion(int buildNumber) {
        if (buildNumber <= 64) return 0;
        return 1;
    }

    /**
     * Accepts only a build that is no older than the requested one and in the same group. Build 70
     * accepts 65, but not 60, because 60 is in group 0. An implementation version that does not
     * parse gives false.
     */
    public static boolean isCompatibleWith(int buildNumberFrom) {
        try {
            int buildNumber = Integer.parseInt(libraryBuildNumber);
            if (buildNumber < buildNumberFrom) return false;
            return getCompatibilityVersion(buildNumber) == getCompatibilityVersion(buildNumberFrom);
        } catch (NumberFormatException ex) {
            System.out.println("library build number currupt");
            return false;
        }
    }

    public static String getLibraryBuildNumber() {
        return libraryBuildNumber;
    }

    public static String getLibrarySpecification() {
        return librarySpecification;
    }

}
