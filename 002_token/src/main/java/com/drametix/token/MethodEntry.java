/*
 * Holds one reflective call target: the name and exact parameter types to look up, the owning
 * manager, and the Method found, which stays null until first lookup.
 */
package com.drametix.token;

import java.lang.reflect.Method;

/**
 * Used to represent a method
 **/

class MethodEntry {

    public Method           cachedMethod;
    public String           methodName;
    public Class[]          parameterTypes;
    final TokenVaultManager     owner;
    
    public MethodEntry(TokenVaultManager container, String methodName, Class[] parameterTypes) {
	super();
	this.owner          = container;
	this.methodName     = methodName; 
	this.parameterTypes = parameterTypes; 
	this.cachedMethod   = null;
    }

};
