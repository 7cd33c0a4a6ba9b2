/*
 * Wraps a class named at run time so it can act as an ITokenGenerator. The constructor loads the
 * class, requires it to declare that interface itself, finds its public generateToken(String)
 * method and makes one instance with the public no-argument constructor. generateToken then calls
 * that method on the same instance every time. Failures in loading, checking, creating or calling
 * the class are reported as TokenException.
 */
package com.drametix.token;

import com.ingrian.internal.ilc.IngrianLogger;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 
 * This is a class for formats of type <code>CustomTokenGenerator</code>, and
 * provides a method for invoking a custom token generation method.
 */

@SuppressWarnings("rawtypes")
class CustomTokenGenerator implements ITokenGenerator
{

    private static final IngrianLogger logger = new IngrianLogger("ingrian.token.CustomTokenizer");

    private final String generateMethodName = "generateToken";
    /**
     * Both this and generator are set before the constructor returns, so generateToken never sees
     * them null.
     */
    private Method generateMethod = null;
    private Object generator = null;

    /**
     * Creates an instance of the custom token generator class.
     * 
     * @param tokenGeneratorClassName
     * @throws TokenException
     */
    @SuppressWarnings("unchecked")
    CustomTokenGenerator(String tokenGeneratorClassName) throws TokenException
    {

        if (tokenGeneratorClassName == null
                || tokenGeneratorClassName.length() == 0)
        {
            String errMsg = "Parameter, 'tokenGeneratorClassName', is null, or is an empty string";
            logger.error("CustomTokenizer", errMsg);
            throw new TokenException(errMsg);
        }

        Class klass = null;

        // load the custom generator class
        try
        {
            // Class.forName also initializes the class, so errors as well as exceptions are caught
            // here; only ClassNotFoundException is shortened to Class not found.
            klass = Class.forName(tokenGeneratorClassName);
        }catch (Throwable e)
        {
            String errMsg = "Failed to load custom ITokenGenerator implementation class, '"
                    + tokenGeneratorClassName
                    + "': "
                    + ((e instanceof ClassNotFoundException) ? "Class not found"
                            : e.getLocalizedMessage());
            logger.error("CustomTokenizer", errMsg);
            throw new TokenException(errMsg);
        }

        // Only interfaces declared directly on the class count; otherwise verifyInterface throws
        // TokenException.
        Utils.verifyInterface(ITokenGenerator.class, klass);

        try
        {
            generateMethod = klass.getMethod(generateMethodName, String.class);
            generator = klass.getConstructor((Class<?>[]) null).newInstance();
        }catch (Exception e)
        {
            // Top-level and static nested classes get the original exception wrapped unchanged.
            // Only a non-static inner class, whose constructors take an enclosing instance and so
            // miss the no-argument lookup, gets the hint below.
            if (klass.getEnclosingClass() == null
                    || Modifier.isStatic(klass.getModifiers()))
                throw new TokenException(e);
            String errMsg;
            try
            {
                String enclosingClass = klass.getEnclosingClass()
                        .getCanonicalName();
                // For a.Outer$Inner the enclosing name a.Outer has 7 characters, so substring(8)
                // skips it and the separator, leaving Inner; if this throws, the generic message
                // is used.
                String simpleClassName = tokenGeneratorClassName
                        .substring(enclosingClass.length() + 1);

                errMsg = "Unable to create an instance of class, '"
                        + tokenGeneratorClassName
                        + "'.  If it's an inner "
                        + "class, make sure it's statically defined.  "
                        + "For example, within class, '"
                        + enclosingClass
                        + "': public static class "
                        + simpleClassName
                        + " implements ITokenGenerator"
                        + " { ...";
            }catch (Exception ex)
            {
                // ignore and use generic error message
                logger.debug("CustomTokenizer",
                        "Exception generating message(Ignoring): "
                                + ex.getLocalizedMessage());
                errMsg = "Unable to create an instance of class, '"
                        + tokenGeneratorClassName
                        + "'.  If it's an inner "
                        + "class, make sure it's statically defined.";
            }

            logger.debug("CustomTokenizer", errMsg);
            throw new TokenException(errMsg);
        }
    }

    public String generateToken(String original) throws TokenException
    {
        try
        {
            return (String) generateMethod.invoke(generator, original);
        }catch (Exception e)
        {
            throw new TokenException(e);
        }
    }
}
