/*
 * Declares the callback that receives each charge result as a code and message.
 */
package com.zm.cccharge;

public class CCChargeInter {
	public interface CCChargeInterHandler {
		void result(int code, String msg);
	}
}
