/*
 * Loads a class named at run time and calls its isValid(String) to check values, acting as an
 * ITokenValidator. The constructor checks the name, loads the class, requires it to declare
 * ITokenValidator directly, finds the public isValid(String) method and makes one instance with
 * the public no-argument constructor. isValid then reuses that method and instance for every call.
 * Failures of loading, lookup, creation or the call itself are turned into TokenException.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * <p>
 * Provides a method for invoking a custom token validation method.
 * 
 * 
 */

@SuppressWarnings("rawtypes")
class CustomTokenValidator implements ITokenValidator
{
    private static final IngrianLogger logger = new IngrianLogger("ingrian.token.CustomTokenValidator");
    private final String validMethodName = "isValid";
    /**
     * Filled only by the constructor; an object that finished construction has both this and
     * validator set.
     */
    private Method validatorMethod = null;
    private Object validator = null;

    @SuppressWarnings("unchecked")
    CustomTokenValidator(String tokenValidatorClassName) throws TokenException
    {

        if (tokenValidatorClassName == null
                || tokenValidatorClassName.length() == 0)
        {
            String errMsg = "Parameter, 'tokenValidatorClassName', is null, or is an empty string";
            logger.error("CustomTokenValidator", errMsg);
            throw new TokenException(errMsg);
        }

        Class klass = null;

        try
        {
            // Catches Throwable because loading and initializing a class can fail with errors as
            // well as exceptions; only ClassNotFoundException is reduced to Class not found.
            klass = Class.forName(tokenValidatorClassName);
        }catch (Throwable e)
        {
            String errMsg = "Failed to load custom ITokenGenerator implementation class, '"
                    + tokenValidatorClassName
                    + "': "
                    + ((e instanceof ClassNotFoundException) ? "Class not found"
                            : e.getLocalizedMessage());
            logger.error("CustomTokenValidator", errMsg);
            throw new TokenException(errMsg);
        }

        Utils.verifyInterface(ITokenValidator.class, klass);

        try
        {
            validatorMethod = klass.getMethod(validMethodName, String.class);
            validator = klass.getConstructor((Class<?>[]) null).newInstance();
        }catch (Exception e)
        {
            // Only a non-static inner class goes on to the explanatory message; any other failure
            // is wrapped unchanged.
            if (klass.getEnclosingClass() == null
                    || Modifier.isStatic(klass.getModifiers()))
                throw new TokenException(e);

            String errMsg;
            try
            {
                String enclosingClass = klass.getEnclosingClass()
                        .getCanonicalName();
                // For a binary name such as pkg.Outer$Check, the enclosing canonical name
                // pkg.Outer has 9 characters, so substring(10) drops it and the separator, leaving
                // Check; if this throws, the generic message is used.
                String simpleClassName = tokenValidatorClassName
                        .substring(enclosingClass.length() + 1);

                errMsg = "Unable to create an instance of class, '"
                        + tokenValidatorClassName
                        + "'.  If it's an inner "
                        + "class, make sure it's statically defined.  "
                        + "For example, within class, '"
                        + enclosingClass
                        + "': public static class "
                        + simpleClassName
                        + " implements ITokenValidator"
                        + " { ...";
            }catch (Exception ex)
            {
                // ignore and use generic error message
                logger.debug("CustomTokenValidator",
                        "Exception generating message(Ignoring): "
                                + ex.getLocalizedMessage());
                errMsg = "Unable to create an instance of class, '"
                        + tokenValidatorClassName + "'.  If it's an inner "
                        + "class, make sure it's statically defined.";
            }

            logger.debug("CustomTokenValidator", errMsg);
            throw new TokenException(errMsg);
        }
    }
        
    public Boolean isValid(String plaintext) throws TokenException
    {
        try
        {
            // A null result from the custom method is returned as null. A non-Boolean result fails
            // the cast and, like any exception the method throws, is rethrown as TokenException.
            return (Boolean) validatorMethod.invoke(validator, plaintext);
        }catch (Exception e)
        {
            throw new TokenException(e);
        }
    }
}
