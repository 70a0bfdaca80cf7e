/*
 * Turns a string sent by the caller into one of four limit outcomes through the companion's
 * fromValue, which PickActivityArgs.fromCall uses to read the "limitType" argument.
 */
package app.picker;

public enum LimitResult {
    Limited, Empty, Cancel, Restart;

    public static final Companion companion = new Companion();

    public static final class Companion {

        public Companion() {
        }

        // Unknown or missing values fall back to Limited.
        public final LimitResult fromValue(String value) {
            if (value != null) {
                // The hash code only picks a branch and equals confirms it, so matching is
                // case-sensitive: "Cancel" returns Limited.
                int hashCode = value.hashCode();
                if (hashCode != -1367724422) {
                    if (hashCode != 96634189) {
                        if (hashCode == 1097506319 && value.equals("restart")) {
                            return LimitResult.Restart;
                        }
                    } else if (value.equals("empty")) {
                        return LimitResult.Empty;
                    }
                } else if (value.equals("cancel")) {
                    return LimitResult.Cancel;
                }
            }
            return LimitResult.Limited;
        }
    }
}
