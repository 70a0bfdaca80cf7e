/*
 * Holds the options for one pick request, built from a Flutter MethodCall by the companion's
 * fromCall, which reads each named argument and fills in a default where one is absent. The picker
 * type and limit outcome are parsed through PickerType and LimitResult, and MIME types are merged
 * with file extensions through MediaFilter. getValidationError then checks a Media request against
 * a platform maximum and the accepted MIME types, returning an error key and detail, or null when
 * the request passes. equals, hashCode and toString cover all ten fields.
 */
package app.picker;

import android.provider.MediaStore;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.jvm.internal.Intrinsics;

import thumbnail.MediaFilter;
import thumbnail.SdkVersion;
import util.CallArgs;
import util.MediaTypes;

public final class PickActivityArgs {

    public static final Companion companion = new Companion();

    public final boolean grantPermissions;
    public final int imageQuality;
    public final String initDir;
    public final int limit;
    public final LimitResult limitResult;
    public final String limitToast;
    public final boolean localOnly;
    public final List<String> mimeTypes;
    public final PickerType type;
    public final boolean usePhotoPicker;

    public PickActivityArgs(PickerType type, List<String> mimeTypes, boolean localOnly, boolean grantPermissions, int limit, LimitResult limitResult, String limitToast, int imageQuality, boolean usePhotoPicker, String initDir) {
        this.type = type;
        this.mimeTypes = mimeTypes;
        this.localOnly = localOnly;
        this.grantPermissions = grantPermissions;
        this.limit = limit;
        this.limitResult = limitResult;
        this.limitToast = limitToast;
        this.imageQuality = imageQuality;
        this.usePhotoPicker = usePhotoPicker;
        this.initDir = initDir;
    }

    public final boolean getGrantPermissions() {
        return this.grantPermissions;
    }

    public final int getImageQuality() {
        return this.imageQuality;
    }

    public final String getInitDir() {
        return this.initDir;
    }

    public final int getLimit() {
        return this.limit;
    }

    public final LimitResult getLimitResult() {
        return this.limitResult;
    }

    public final String getLimitToast() {
        return this.limitToast;
    }

    public final boolean getLocalOnly() {
        return this.localOnly;
    }

    public final List<String> getMimeTypes() {
        return this.mimeTypes;
    }

    public final PickerType getType() {
        return this.type;
    }

    public final boolean getUsePhotoPicker() {
        return this.usePhotoPicker;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PickActivityArgs)) {
            return false;
        }
        PickActivityArgs args = (PickActivityArgs) other;
        return this.type == args.type
                && Intrinsics.areEqual(this.mimeTypes, args.mimeTypes)
                && this.localOnly == args.localOnly
                && this.grantPermissions == args.grantPermissions
                && this.limit == args.limit
                && this.limitResult == args.limitResult
                && Intrinsics.areEqual(this.limitToast, args.limitToast)
                && this.imageQuality == args.imageQuality
                && this.usePhotoPicker == args.usePhotoPicker
                && Intrinsics.areEqual(this.initDir, args.initDir);
    }

    @Override
    public int hashCode() {
        // Fields are folded in declaration order with the usual multiplier 31; initDir is the only
        // field given a null case, which contributes 0.
        int result = this.type.hashCode();
        result = result * 31 + this.mimeTypes.hashCode();
        result = result * 31 + (this.localOnly ? 1 : 0);
        result = result * 31 + (this.grantPermissions ? 1 : 0);
        result = result * 31 + this.limit;
        result = result * 31 + this.limitResult.hashCode();
        result = result * 31 + this.limitToast.hashCode();
        result = result * 31 + this.imageQuality;
        result = result * 31 + (this.usePhotoPicker ? 1 : 0);
        result = result * 31 + (this.initDir == null ? 0 : this.initDir.hashCode());
        return result;
    }

    /**
     * Returns a pair of error key and detail, for example ("_max_limit", "100") when a Media
     * request asks for 150 items on a device without the photo picker; every non-Media type
     * returns null without any check.
     */
    public final Pair<String, String> getValidationError() {
        int max;
        // The maximum comes from MediaStore when SdkVersion reports the photo picker as available,
        // and is otherwise fixed at 100.
        if (SdkVersion.instance.isPhotoPickerAvailable()) {
            max = MediaStore.getPickImagesMaxLimit();
        } else {
            max = 100;
        }
        PickerType pickerType = this.type;
        if (pickerType == PickerType.Media) {
            // A limit equal to the maximum passes and only a larger one fails; the limit is
            // checked first, so it is the error reported when both the limit and the MIME types
            // are wrong.
            if (this.limit > max) {
                return TuplesKt.to("_max_limit", String.valueOf(max));
            }
            // An empty list is allowed; a non-empty list is rejected unless MediaTypes.isImagesOrVideos
            // accepts it.
            if (!this.mimeTypes.isEmpty() && !MediaTypes.isImagesOrVideos(this.mimeTypes)) {
                // The detail is the list's own toString, such as "[text/plain]" for a single
                // entry.
                return TuplesKt.to("_mimetype", this.mimeTypes.toString());
            }
            return null;
        }
        return null;
    }

    @Override
    public String toString() {
        return "PickActivityArgs(type=" + this.type + ", mimeTypes=" + this.mimeTypes + ", localOnly=" + this.localOnly + ", grantPermissions=" + this.grantPermissions + ", limit=" + this.limit + ", limitResult=" + this.limitResult + ", limitToast=" + this.limitToast + ", imageQuality=" + this.imageQuality + ", usePhotoPicker=" + this.usePhotoPicker + ", initDir=" + this.initDir + ")";
    }

    public static final class Companion {

        public Companion() {
        }

        /**
         * Missing arguments get these defaults: limit 1, imageQuality 100, limitToast "Pick limit
         * reached", localOnly false, grantPermissions and usePhotoPicker true, initDir null, and
         * the type and limit outcome fall back as their fromValue methods decide.
         */
        public final PickActivityArgs fromCall(MethodCall call) {
            int limit;
            int imageQuality;
            PickerType type = PickerType.companion.fromValue(call.argument("type"));
            // MIME types and file extensions are read as two separate arguments and merged into
            // one list by MediaFilter.
            List<String> mimeTypes = MediaFilter.instance.build(CallArgs.read(call, "mimeTypes"), CallArgs.read(call, "extensions"));
            // Only an explicit true enables localOnly; a missing value or any other value yields
            // false.
            boolean localOnly = Intrinsics.areEqual(call.argument("localOnly"), Boolean.TRUE);
            // Permissions are granted unless the caller sends an explicit false.
            boolean grantPermissions = !Intrinsics.areEqual(call.argument("grantPermissions"), Boolean.FALSE);
            Integer limitArg = call.argument("limit");
            if (limitArg != null) {
                limit = limitArg.intValue();
            } else {
                limit = 1;
            }
            LimitResult limitResult = LimitResult.companion.fromValue(call.argument("limitType"));
            String limitToast = call.argument("limitToast");
            if (limitToast == null) {
                limitToast = "Pick limit reached";
            }
            Integer imageQualityArg = call.argument("imageQuality");
            if (imageQualityArg != null) {
                imageQuality = imageQualityArg.intValue();
            } else {
                imageQuality = 100;
            }
            // As with grantPermissions, only an explicit false turns the photo picker off.
            boolean usePhotoPicker = !Intrinsics.areEqual(call.argument("usePhotoPicker"), Boolean.FALSE);
            return new PickActivityArgs(
                    type,
                    mimeTypes,
                    localOnly,
                    grantPermissions,
                    limit,
                    limitResult,
                    limitToast,
                    imageQuality,
                    usePhotoPicker,
                    call.argument("initDir")
            );
        }
    }
}
