// Stand-in for Cocoa-Java's NSSelector (Cocoa-Java cannot be had): only what this program calls.
package com.apple.cocoa.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A method name with parameter types; invoke calls the target's public method of that name whose
 * parameters accept those types.
 */
public class NSSelector {

	String name;
	Class[] parameterTypes;

	public NSSelector(String name, Class[] parameterTypes) {
		this.name = name;
		this.parameterTypes = parameterTypes;
	}

	public Object invoke(Object target, Object[] args) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Method[] methods = target.getClass().getMethods();
		search: for(int i=0; i<methods.length; i++) {
			Class[] types = methods[i].getParameterTypes();
			if(!methods[i].getName().equals(name) || types.length!=parameterTypes.length) continue;
			for(int j=0; j<types.length; j++)
				if(!types[j].isAssignableFrom(parameterTypes[j])) continue search;
			return methods[i].invoke(target,args);
		}
		throw new NoSuchMethodException(target.getClass().getName()+"."+name);
	}
}
