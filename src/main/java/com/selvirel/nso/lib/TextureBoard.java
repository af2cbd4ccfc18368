package com.selvirel.nso.lib;

/** Ảnh nền của bàn phím trên màn hình (chưa có ảnh: bàn phím tự vẽ). */
public class TextureBoard {
}
