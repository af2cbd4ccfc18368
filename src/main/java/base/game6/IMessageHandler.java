package base.game6;

/** Nhận sự kiện của phiên mạng. */
interface IMessageHandler {
    /** Một tin nhắn đã nhận (trên luồng đọc). */
    void onMessage(Message msg) throws Exception;

    /** Không kết nối được. */
    void onError();

    /** Mất kết nối sau khi đã kết nối. */
    void onClosed();
}
