/*
 * Parses integer strings, returning 0 for null or empty input instead of throwing.
 */
package com.elnobex.tool;

public class MyUtils {
	
	static public String StringZero = "0";
	
	static public int parseInt(String strNum) {
		if (strNum == null || strNum.length() == 0) {
			return 0;
		}
		return Integer.parseInt(strNum);
	}
	
	
}
