package org.keplerproject.luajava;

import java.lang.reflect.Proxy;

import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.CoerceLuaToJava;

/**
 * Replacement for LuaJava's LuaObject, which no registry serves: a Lua value (a LuaJ value)
 * held on the Java side.
 */
public class LuaObject {
	private final LuaValue value;

	LuaObject(LuaValue value) {
		this.value = value;
	}

	/**
	 * A proxy of the interface whose calls run the table's function named after the method.
	 */
	public Object createProxy(Class implem) {
		return Proxy.newProxyInstance(implem.getClassLoader(), new Class[] { implem }, (proxy, method, args) -> {
			LuaValue[] luaArgs = new LuaValue[args == null ? 0 : args.length];
			for (int i = 0; i < luaArgs.length; i++) {
				luaArgs[i] = CoerceJavaToLua.coerce(args[i]);
			}
			Varargs result = value.get(method.getName()).invoke(luaArgs);
			if (method.getReturnType() == Void.TYPE) {
				return null;
			}
			return CoerceLuaToJava.coerce(result.arg1(), method.getReturnType());
		});
	}
}
