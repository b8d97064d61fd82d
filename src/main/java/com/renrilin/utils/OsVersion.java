package com.renrilin.utils;

/**
 * The operating system versions the code tells apart.
 */
public enum OsVersion {
	WindowsXp, WindowsVista, MacTiger, MacLeopard, Other
}
