/*
 * Checks LuaBridge's moves between a Lua stack and Java. Each test runs a Lua chunk on a fresh
 * LuaState, so the chunk's results sit at known indexes. It then calls a LuaBridge method on those
 * indexes. The cases are setting a field from index 3, converting each Lua kind to a requested
 * class, naming a value's type and storing into a Map.
 */
package com.app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaBridgeTest {
	public static class Target {
		public int count;
		public static int total;
	}

	/**
	 * The chunk's results are pushed in order, so "return nil, 'count', 42" puts nil at 1, the
	 * name at 2 and 42 at 3. A Lua error would leave its message on the stack instead.
	 */
	private static LuaState stack(String chunk) {
		LuaState L = new LuaState();
		L.LdoString(chunk);
		return L;
	}

	@Test
	public void setJavaFieldConvertsTheNumberAtIndexThree() throws Exception {
		Target target = new Target();
		assertEquals(1, LuaBridge.setJavaField(stack("return nil, 'count', 42"), target, "count"));
		assertEquals(42, target.count);
		// A static field set through the class object; the test expects 7.9 to arrive truncated as
		// 7.
		assertEquals(1, LuaBridge.setJavaField(stack("return nil, 'total', 7.9"), Target.class, "total"));
		assertEquals(7, Target.total);
		// count is an instance field, so setting it through the class object must give 0, not 1.
		assertEquals(0, LuaBridge.setJavaField(stack("return nil, 'count', 1"), Target.class, "count"));
		try {
			// A string can't become an int, and the thrown LuaException must name the field.
			LuaBridge.setJavaField(stack("return nil, 'count', 'text'"), target, "count");
			fail();
		} catch (LuaException e) {
			assertTrue(e.getMessage().contains("count"));
		}
	}

	@Test
	public void toJavaObjectGivesEachKindItsJavaValue() throws Exception {
		LuaState L = stack("return true, 'text', 2.5, {}, luajava.newInstance('java.util.ArrayList'), nil");
		assertEquals(Boolean.TRUE, LuaBridge.toJavaObject(L, Boolean.class, 1));
		assertEquals("text", LuaBridge.toJavaObject(L, String.class, 2));
		assertEquals(2.5f, LuaBridge.toJavaObject(L, float.class, 3));
		assertTrue(LuaBridge.toJavaObject(L, LuaObject.class, 4) instanceof LuaObject);
		assertTrue(LuaBridge.toJavaObject(L, Object.class, 5) instanceof ArrayList);
		// Nil at index 6 gives null even when String is asked for.
		assertNull(LuaBridge.toJavaObject(L, String.class, 6));
		// None of the five non-nil values converts to HashMap, so each index must throw.
		for (int idx = 1; idx <= 5; idx++) {
			try {
				LuaBridge.toJavaObject(L, HashMap.class, idx);
				fail("index " + idx);
			} catch (LuaException expected) {
			}
		}
	}

	@Test
	public void luaTypeNameOfAJavaObjectIsItsClassName() {
		LuaState L = stack("return luajava.newInstance('java.util.ArrayList')");
		// For a Java object the expected name is its class name, not Lua's "userdata".
		assertEquals("java.util.ArrayList", LuaBridge.luaTypeName(L, -1));
	}

	@Test
	public void callJavaMethodStoresTheTopValueInAMap() throws Exception {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// With a Map target, the name becomes the key and the value on top becomes the entry; the
		// call returns 1.
		assertEquals(1, LuaBridge.callJavaMethod(stack("return nil, 'name', 'value'"), map, "name"));
		assertEquals("value", map.get("name"));
	}
}
