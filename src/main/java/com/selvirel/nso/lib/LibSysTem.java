/*
 * Holds a single static, writable font name shared within the package.
 */
package com.selvirel.nso.lib;

class LibSysTem {
    public static String font = "";
}
