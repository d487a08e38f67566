package org.keplerproject.luajava;

import java.util.ArrayList;
import java.util.List;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.JsePlatform;

/**
 * Replacement for LuaJava's LuaState, which no registry serves: a Lua stack whose Lua work is
 * done by LuaJ. Indexes count as in Lua, 1 up from the bottom and -1 the top; type codes are
 * Lua's (0 nil, 1 boolean, 2 light userdata, 3 number, 4 string, 5 table, 6 function,
 * 7 userdata, 8 thread). Java objects reach the stack through LuaJ's luajava library.
 */
public class LuaState {
	private final Globals globals = JsePlatform.standardGlobals();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();

	private LuaValue get(int idx) {
		int i = idx > 0 ? idx - 1 : stack.size() + idx;
		return i >= 0 && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	/**
	 * Runs the chunk and leaves its results on the stack; on an error, 1 and its message.
	 */
	public int LdoString(String str) {
		try {
			Varargs results = globals.load(str).invoke();
			for (int i = 1; i <= results.narg(); i++) {
				stack.add(results.arg(i));
			}
			return 0;
		} catch (LuaError e) {
			stack.add(LuaValue.valueOf(e.getMessage()));
			return 1;
		}
	}

	public int type(int idx) {
		return get(idx).type();
	}

	public String typeName(int idx) {
		return get(idx).typename();
	}

	public boolean isBoolean(int idx) {
		return get(idx).isboolean();
	}

	public boolean isFunction(int idx) {
		return get(idx).isfunction();
	}

	public boolean isTable(int idx) {
		return get(idx).istable();
	}

	public boolean isUserdata(int idx) {
		return get(idx).isuserdata();
	}

	public boolean isNil(int idx) {
		return get(idx).isnil();
	}

	/**
	 * True for a userdata that holds a Java object.
	 */
	public boolean isObject(int idx) {
		return get(idx).isuserdata() && get(idx).touserdata() != null;
	}

	public Object getObjectFromUserdata(int idx) {
		return get(idx).touserdata();
	}

	public void newTable() {
		stack.add(new LuaTable());
	}

	public void pushValue(int idx) {
		stack.add(get(idx));
	}

	/**
	 * Sets key of the table at idx to the value on top, and pops that value.
	 */
	public void setField(int idx, String key) {
		LuaValue table = get(idx);
		table.set(key, stack.remove(stack.size() - 1));
	}

	public boolean toBoolean(int idx) {
		return get(idx).toboolean();
	}

	public double toNumber(int idx) {
		return get(idx).todouble();
	}

	/**
	 * The string or number at idx as text, else null.
	 */
	public String toString(int idx) {
		LuaValue value = get(idx);
		return value.isstring() ? value.tojstring() : null;
	}

	/**
	 * Boolean, Double, String, the Java object of a userdata, null for nil, else a LuaObject.
	 */
	public Object toJavaObject(int idx) {
		LuaValue value = get(idx);
		switch (value.type()) {
			case LuaValue.TNIL: return null;
			case LuaValue.TBOOLEAN: return value.toboolean();
			case LuaValue.TNUMBER: return value.todouble();
			case LuaValue.TSTRING: return value.tojstring();
			case LuaValue.TUSERDATA:
			case LuaValue.TLIGHTUSERDATA: return value.touserdata();
			default: return getLuaObject(idx);
		}
	}

	public LuaObject getLuaObject(int idx) {
		return new LuaObject(get(idx));
	}

	/**
	 * The number as the wanted numeric class, boxed or primitive, or null for another class.
	 */
	public static Object convertLuaNumber(Double db, Class retType) {
		if (retType == Integer.TYPE || retType == Integer.class) {
			return db.intValue();
		}
		if (retType == Long.TYPE || retType == Long.class) {
			return db.longValue();
		}
		if (retType == Float.TYPE || retType == Float.class) {
			return db.floatValue();
		}
		if (retType == Short.TYPE || retType == Short.class) {
			return db.shortValue();
		}
		if (retType == Byte.TYPE || retType == Byte.class) {
			return db.byteValue();
		}
		if (retType == Double.TYPE || retType.isAssignableFrom(Double.class)) {
			return db;
		}
		return null;
	}
}
