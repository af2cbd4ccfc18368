/*
 * Holds only static helpers; desktopDataDir returns a per-user folder under the home directory,
 * creating it when it is missing.
 */
package com.selvirel.nso;

import java.io.File;

/** Cấu hình của client. */
public final class RemoteConfig {
    private RemoteConfig() {
    }

    /** Thư mục dữ liệu ghi được của riêng client (logs/, capnhat/). */
    public static File desktopDataDir() {
        File d = new File(System.getProperty("user.home"), ".nso-client");
        d.mkdirs();
        return d;
    }
}
