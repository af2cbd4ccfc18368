package base.lib;

/** Danh sách kiểu J2ME Vector dùng chung cho mọi phiên. */
public class MyVector extends java.util.Vector {
}
