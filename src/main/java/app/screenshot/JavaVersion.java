/*
 * Reads the runtime's major Java version once, when the class loads.
 */
package app.screenshot;

public class JavaVersion {
    public static final int majorVersion;

    static {
        String version = System.getProperty("java.version");
        String[] parts = version.split("[._]");
        int major = Integer.parseInt(parts[0]);
        // "1.8.0_292" splits into 1, 8, 0, 292 and gives 8, while "11.0.2" gives 11.
        majorVersion = major == 1 && parts.length > 1
                ? Integer.parseInt(parts[1])
                : major;

    }
}
