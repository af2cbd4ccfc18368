/*
 * Holds the client's build code and the update endpoint that CapNhat queries and compares against.
 * The class only carries constants and cannot be instantiated.
 */
package com.selvirel.nso;

// Thông tin bản build của client, dùng khi hỏi máy chủ có bản cập nhật mới không.
public final class BuildInfo {

    // Mã phiên bản của code hiện tại; máy chủ trả về mã lớn hơn thì mới coi là bản mới.
    public static final int CODE = 7;

    // Điểm hỏi API cập nhật; thiết lập nso.updateUrl thay được nó.
    public static final String UPDATE_URL = System.getProperty("nso.updateUrl", "http://203.0.113.5/api/client_update.php");

    private BuildInfo() {}
}
