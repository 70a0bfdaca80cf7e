package thumbnail;

import android.webkit.MimeTypeMap;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public final class MediaFilter {

    public static final Companion instance = new Companion();

    public static final class Companion {

        public Companion() {
        }

        /**
         * The mime types given, followed by those of the extensions given ("pdf" or ".pdf"); an
         * extension with no known type adds nothing. Each type is listed once.
         */
        public final List<String> build(List<String> mimeTypes, List<String> extensions) {
            List<String> types = new ArrayList<>();
            if (mimeTypes != null) {
                types.addAll(mimeTypes);
            }
            if (extensions != null) {
                for (String extension : extensions) {
                    String name = extension.replaceFirst("^\\.", "").toLowerCase(Locale.ROOT);
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name);
                    if (type != null) {
                        types.add(type);
                    }
                }
            }
            return new ArrayList<>(new LinkedHashSet<>(types));
        }
    }
}
