/*
 * Turns the "type" argument of a pick request into one of four picker kinds through the
 * companion's fromValue, which PickActivityArgs.fromCall calls.
 */
package app.picker;

public enum PickerType {
    Directory, Documents, Files, Media;

    public static final Companion companion = new Companion();

    public static final class Companion {

        public Companion() {
        }

        // Unknown or missing values fall back to Documents.
        public final PickerType fromValue(String value) {
            if (value != null) {
                // The hash code selects a branch and equals confirms it, so the match is
                // case-sensitive: "Media" in upper case falls through to Documents.
                int hashCode = value.hashCode();
                if (hashCode != -962584979) {
                    if (hashCode != 97434231) {
                        if (hashCode == 103772132 && value.equals("media")) {
                            return PickerType.Media;
                        }
                    } else if (value.equals("files")) {
                        return PickerType.Files;
                    }
                } else if (value.equals("directory")) {
                    return PickerType.Directory;
                }
            }
            return PickerType.Documents;
        }
    }
}
