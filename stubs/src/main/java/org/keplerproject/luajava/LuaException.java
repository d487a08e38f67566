package org.keplerproject.luajava;

/**
 * Replacement for LuaJava's exception, which no registry serves: an error raised while moving
 * values between Lua and Java.
 */
public class LuaException extends Exception {
	public LuaException(String message) {
		super(message);
	}

	public LuaException(Exception cause) {
		super(cause);
	}
}
