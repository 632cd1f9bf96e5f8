package com.support.license;

import android.app.Application;
import android.content.Context;

/**
 * The app's licence check. No licence is held here, so every check is refused; isLicensed reports
 * the kept answer, false before any check.
 */
public class LicenseChecker {
    private static boolean licensed = false;

    public static boolean isLicensed(Context context) {
        return licensed;
    }

    /**
     * Only ever sets false, so isLicensed returns false whatever context it gets.
     */
    public static void checkLicense(Application application) {
        licensed = false;
    }
}
