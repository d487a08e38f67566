package com.app.bridge;

import com.luckycat.utils.u620;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

/**
 * LuaBridge moves values from the Lua stack into Java objects through reflection.
 * All methods are static.
 */
public class LuaBridge {

	/**
	 * Sets a public field of a Java object (or a static field of a class)
	 * to the value at stack index 3.
	 * @param L Lua State Reference
	 * @param obj Java Object or Class
	 * @param name Field Name
	 * @return return 1 if success
	 * @throws LuaException
	 */
	public static int setJavaField(LuaState L, Object obj, String name) throws LuaException
	{
		synchronized(L)
		{
				Class clazz;
				
				if (obj == null)
					return 0;
				
				boolean staticOnly = false;
				if (obj instanceof Class)
				{
					clazz = (Class)obj;
					staticOnly = true;
				}
				else 
				{
					clazz = obj.getClass();	
					staticOnly = false;
				}
				
				Field field;
				
				try
				{
					field = clazz.getField(name);
				}
				catch (NoSuchFieldException e)
				{
					return 0;	
				}
				
				if (field == null)
					return 0;
						
				if (staticOnly && (!Modifier.isStatic(field.getModifiers())))
						return 0;
			
				Class ftype = field.getType();
				
				
				try
				{
					if (!Modifier.isPublic(field.getModifiers()))
						field.setAccessible(true);
					
					field.set(obj,toJavaObject(L, ftype, 3));
				}
				catch(LuaException e)
				{
					throw new LuaException("bad argument to '"+name+"' ("+ftype.getName()+u620.֏("2A62B310330753E4E3A275C43EE7A7D4")+luaTypeName(L,3)+u620.֏("93A774638C790ED2"));
				}
				catch (Exception e1)
				{
					throw new LuaException(e1);
				}
				
				return 1;
			}
	}
	
	/**
	 * Looks for a one-argument method, whose name is built from the given name,
	 * that takes an interface. If found, the Lua value below the top of the stack
	 * is stored in a new table under the given name, and a proxy of that table
	 * implementing the interface is passed to the method.
	 * @param L LuaState
	 * @param obj Java Object
	 * @param name Method Name
	 * @param methods java method arrey
	 * @param staticOnly static method flag
	 * @return return 1 if success
	 * @throws LuaException
	 */
	private static int setProxyMethod(LuaState L, Object obj, String name, Method[] methods, boolean staticOnly) throws LuaException
	{
		synchronized(L)
		{
			String methodName = u620.֏("A85C4F8467249192")+name.substring(2)+u620.֏("4C767327B694AB914E96FB8AA2A5DA40");
			
			for (Method method : methods)
			{
				if (method.getName().equals(methodName) && (!staticOnly || Modifier.isStatic(method.getModifiers())))
				{
					Class[] parameters = method.getParameterTypes();
					
					if (parameters.length == 1 &&
						parameters[0].isInterface())
					{
							//we create our proxy object here
							L.newTable();
							L.pushValue(-2);
							L.setField(-2,name);
							
							try
							{
								method.invoke(obj, L.getLuaObject(-1).createProxy(parameters[0]));
							}
							catch (Exception e)
							{
								throw new LuaException(e);
							}
							
							return 1;
					}
				}
					
			}
			
			return 0;
		}
	}
	
	/**
	 * Converts the Lua value at the given stack index to an object of the given class.
	 * @param L LuaState Reference
	 * @param clazz Java Class Reference
	 * @param idx Stack Index
	 * @return Object Java Object
	 * @throws LuaException
	 */
	public static Object toJavaObject(LuaState L, Class clazz, int idx) throws LuaException
	{
		Object obj = null;
		boolean couldConvert = false;
	
		if (L.isBoolean(idx))
		{
			couldConvert = (clazz.isPrimitive() ? clazz == Boolean.TYPE :
						 	clazz.isAssignableFrom(Boolean.class));
			obj = L.toBoolean(idx);
		}
		else if (L.type(idx) == 4)
		{
			if (clazz.isAssignableFrom(String.class))
			{	
				couldConvert = true;
				obj = L.toString(idx);
			}
		}
		else if (L.isFunction(idx))
		{
			if (clazz.isAssignableFrom(LuaObject.class))
			{
				couldConvert = true;
				obj = L.getLuaObject(idx);
			}
		}
		else if (L.isTable(idx))
		{
			if (clazz.isAssignableFrom(LuaObject.class))
			{
				couldConvert = true;
				obj = L.getLuaObject(idx);
			}
				
		}
		else if (L.type(idx) == 3)
		{
			obj = LuaState.convertLuaNumber(L.toNumber(idx),clazz);
			if (obj != null) couldConvert = true;
		}
		else if (L.isUserdata(idx))
		{
			if ( L.isObject(idx) )
			{
				obj = L.getObjectFromUserdata(idx);
				couldConvert = clazz.isAssignableFrom(obj.getClass());	
			}
			else
				if (clazz.isAssignableFrom(LuaObject.class))
				{
					obj = L.getLuaObject(idx);
					couldConvert = true;
				}	
		}
		else if (!L.isNil(idx))
		{
			throw new LuaException(u620.֏("A495F72ECD88D6960BEDE3621D379E86258E187CC5381DCA"));
		}
		else
			couldConvert = true;

		if (!couldConvert)
			throw new LuaException(u620.֏("A495F72ECD88D6960BEDE3621D379E8621A97E40374ED453"));
		
		return obj;
	}

	/**
	 * Get the type name of the Lua value at the given position of the stack
	 * @param L LuaState Reference
	 * @param idx Stack Index
	 * @return Type Name
	 */
	public static String luaTypeName(LuaState L, int idx)
	{
		if (L.isObject(idx))
		{
			Object obj = L.getObjectFromUserdata(idx);
			return obj.getClass().getName();
		}
		else
		{
			// keyed by the Lua type code
			switch(L.type(idx))
			{
				case 1: return u620.֏("81DA02AF5524DBFD");
				case 2:
				case 7: return u620.֏("CD0547D9DB3BBCD50D6A3D66ACB177AE");
				case 3: return u620.֏("405A2A85144E138F");
				case 4: return u620.֏("2301B2205AA9366F");
				case 5: return u620.֏("EF94656CC24982EA");
				case 6: return u620.֏("CCD8B1E69F2813C7A538CBA903578742");
				case 8: return u620.֏("486B606F7A2D4B13");
				default: return u620.֏("7898A13CADF33EAA");
			}
		}
	}
	


	/**
	 * Assigns the value on the stack to a map entry, or passes it to a
	 * one-argument method of the object, using reflection API.
	 * @param L LuaState Reference
	 * @param obj Java Object
	 * @param name Method Name
	 * @return return 1 if success
	 * @throws LuaException
	 */
	public static int callJavaMethod(LuaState L, Object obj, String name) throws LuaException
	{
		synchronized(L)
		{
			if ( obj instanceof Map ){

				((Map)obj).put(name, L.toJavaObject(-1));

				return 1;
			}
			Class clazz;

			boolean staticOnly;
			if (obj instanceof Class)
			{
				staticOnly = true;
				clazz = (Class)obj;
			}
			else
			{
				clazz = obj.getClass();
				staticOnly = false;
			}


			Method[] methods = clazz.getMethods();

			if (name.length() > 2 && name.substring(0,2).equals(u620.֏("957BF4E7A10D3B37")))
			{
				// Lua type code 6 on top of the stack goes through a proxy
				if (L.type(-1) == 6)
				return setProxyMethod(L,obj,name,methods,staticOnly);
			}


			//method call	
			
			return invokeJavaMethod(L,obj,name,methods,staticOnly);	

		}

	}
	
	/**
	 * Invoke a java method via Java Reflection API
	 * @param L LuaState Reference
	 * @param obj Java Object
	 * @param name Method Name
	 * @param methods Java Method Array
	 * @param staticOnly static method flag
	 * @return return 1 if success
	 * @throws LuaException
	 */
	private static int invokeJavaMethod(LuaState L, Object obj,String name,Method[] methods,boolean staticOnly) throws LuaException
	{
		synchronized(L)
		{
			String methodName = u620.֏("2C6743BDDADE1E17")+name;
			StringBuilder msg = new StringBuilder();
			
			for (Method method : methods)
			{				
				if (method.getName().equals(methodName) && (!staticOnly || Modifier.isStatic(method.getModifiers())))
				{
					Class[] parameters = method.getParameterTypes();
				
					if (parameters.length == 1)
					{
						Object convertedObj;
						
						try
						{
							convertedObj = toJavaObject(L,parameters[0],-1);
						}
						catch(LuaException e)
						{
							msg.append(parameters[0]);
							msg.append("\n");
							continue;
						}
						
						try
						{
							method.invoke(obj,convertedObj);
						}
						catch (Exception e)
						{
							throw new LuaException(e);
						}
							
						return 1;
					}
				}
					
			}
			
			if (msg.length() > 0)
				throw new LuaException(u620.֏("A495F72ECD88D696382FF1D6F75C2E67")+name+". Invalid Parameters.\n"+msg+L.typeName(-1));
			
			return 0;
		}
	}	
}
