package com.drametix.token;

/**
 * This interface is for deleting recorded mappings between plaintext values
 * and aliases.
 */
interface ValueDeleter
{
    /**
     * Removes the association of a <code>plaintext</code> and <code>targetOfAlias</code>.
     * @param plaintext The value to be disassociated from <code>targetOfAlias</code>
     * @param targetOfAlias The value to remove an association with.
     * @param alias The alias
     * @throws TokenException
     */
    void deleteValue(String plaintext, String targetOfAlias, String alias) throws TokenException;
    
    /**
     * Removes the associations of <code>plaintext</code>.
     * @param plaintext The <code>String</code> to remove all associations with
     * @param alias The alias
     * @throws TokenException
     */
    void deleteValue(String plaintext, String alias) throws TokenException;
    
    /**
     * Performs the similar to {@link #deleteValue(String, String, String)}, except many
     * <code>plaintexts</code>' associations can be removed.
     * @param plaintexts <code>String</code>s whose associations should be removed
     * @param targetOfAlias <code>String</code>s associated with <code>plaintexts</code>
     * @param alias The alias
     * @throws TokenException
     */
    void deleteValue(String[] plaintexts, String[] targetOfAlias, String alias) throws TokenException;
    
    /**
     * Performs the similar to {@link #deleteValue(String, String)}, except many
     * <code>plaintexts</code>' associations can be removed.
     * @param plaintexts <code>String</code>s whose associations should be removed.
     * @param alias The alias
     * @throws TokenException
     */
    void deleteValue(String[] plaintexts, String alias) throws TokenException;
}
