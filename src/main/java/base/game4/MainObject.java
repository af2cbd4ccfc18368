package base.game4;

/** Vật thể trên bản đồ có thể bị nhắm: nhân vật hoặc quái. */
class MainObject {
}
