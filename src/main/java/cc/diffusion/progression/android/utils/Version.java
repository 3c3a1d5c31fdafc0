package cc.diffusion.progression.android.utils;

/**
 * A dotted version number such as "3.2.3", compared number by number: "3.10" is newer than "3.9"
 * and "3.2" equals "3.2.0". Characters other than digits inside a part are ignored.
 */
public class Version {

    private final int[] parts;

    public Version(String version) {
        String[] tokens = version == null ? new String[0] : version.trim().split("\\.");
        parts = new int[tokens.length];
        for (int i = 0; i < tokens.length; i++) {
            String digits = tokens[i].replaceAll("\\D", "");
            parts[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
    }

    /**
     * @return a positive number when this version is newer than the other, 0 when equal and a
     * negative number when older
     */
    public int compareTo(String other) {
        int[] otherParts = new Version(other).parts;
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < otherParts.length ? otherParts[i] : 0;
            if (mine != theirs) {
                return Integer.compare(mine, theirs);
            }
        }
        return 0;
    }
}
