package base.game4;

/** Nhận sự kiện của phiên mạng. */
interface IMessageHandler {
    /** Một tin nhắn đã nhận (trên luồng đọc). */
    void onMessage(Message msg) throws Exception;

    /** Không kết nối được. */
    void onConnectFail();

    /** Mất kết nối sau khi đã kết nối. */
    void onDisconnected();
}
