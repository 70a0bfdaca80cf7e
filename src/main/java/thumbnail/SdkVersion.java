package thumbnail;

import android.os.Build;

public final class SdkVersion {

    public static final SdkVersion instance = new SdkVersion();

    // The system photo picker and its MediaStore limit came with Android 13 (API 33).
    public final boolean isPhotoPickerAvailable() {
        return Build.VERSION.SDK_INT >= 33;
    }
}
