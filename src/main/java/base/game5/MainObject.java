package base.game5;

/** Vật thể trên bản đồ có thể bị nhắm: nhân vật hoặc quái. */
class MainObject {
}
