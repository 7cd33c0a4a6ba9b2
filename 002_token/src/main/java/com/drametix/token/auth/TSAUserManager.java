/*
 * Stores token-service accounts in two files in one storage directory and checks, creates, updates
 * and deletes them. The users container maps each name to a salt and that user's encrypted copy of
 * one shared data key. The data container is a serialised map from name to LoginInfoPersistent,
 * encrypted with that data key using AES/CBC. Most operations first turn a name and password into
 * the data key through getUserKey, which re-reads the users file and decrypts that user's entry.
 * They then read the whole data file with readDataFiltered, change it and write all of it back
 * with writeData. createInitialUser must run first, because it makes the admin account and the
 * random data key; besides the two paths set in the constructor and the utils and crypto helpers,
 * no state is kept between calls.
 */
package com.drametix.token.auth;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Invariant kept by createInitialUser, saveUser and resetUserPassword: every users-container entry
 * decrypts, with its own password, to the same 16-byte data key. Because of this, any valid user's
 * password opens the data container, and the admin password alone is enough for every admin
 * operation.
 */
public final class TSAUserManager implements ITokenServiceAuth {

    /** Full path of the "users" container. */
    private String usersPath = null;

    /** Full path of the "data" container, which stores all data for all users, in an encrypted file. */
    private String dataPath  = null;

    /**
     * Helper used here for random bytes (16 per data key and per salt), console input, credential
     * and directory checks, and the jar directory.
     */
    private Utils utils = new Utils();

    /**
     * Supplies makeKey, encrypt, decrypt and defaultValue. The bytes from defaultValue are the IV
     * for every encryption and decryption in this class, so reading a file back depends on
     * defaultValue giving the same bytes it gave when the file was written.
     */
    private Crypto crypto = new Crypto();

    /**
     * The default constructor.
     *
     * @throws  TSAGeneralException
     */
    public TSAUserManager() throws TSAGeneralException {
        // Resolved once per instance, and both container paths are this location plus a fixed file
        // name. For example, StorageLocation=/srv/tsa gives /srv/tsa/tsausers.dat and
        // /srv/tsa/tsadata.dat. An invalid location makes the constructor throw.
        String storageLocation = getStorageLocation();
        this.usersPath = storageLocation + "tsausers.dat";
        this.dataPath  = storageLocation + "tsadata.dat";
    }

    /** {@inheritDoc} */
    @Override
    public LoginInfo getLoginInfoForUser(String userName, char[] password)
            throws TSAGeneralException, TSAAccountAccessException {

        // getUserKey throws TSAAccountAccessException for an unknown user or a failed decryption,
        // so the load below only runs with a key that decrypted. The finally clears that key
        // whether the load returns or throws.
        byte[] key = getUserKey(userName, password);

        try {
            // loadLoginInfo hands back a clone of the stored entry, and only that clone's
            // loginInfo field is returned to the caller.
            return loadLoginInfo(key, userName).loginInfo;
        } finally {
            Utils.clearObject(key);
        }
    }

    /** {@inheritDoc} */
    @Override
    public LoginInfoPersistent getLoginInfoPersistentForUser(String userName, char[] password)
            throws TSAGeneralException, TSAAccountAccessException {

        byte[] key = getUserKey(userName, password);
        try {
            // Same path as getLoginInfoForUser, but returns the whole cloned entry, including its
            // persistent passphrase; getPersistentPassphrase relies on this when reading the admin
            // entry.
            return loadLoginInfo(key, userName);
        } finally {
            Utils.clearObject(key);
        }
    }

    /**
     * Sets the passphrase on every entry of the data container, or clears it everywhere when
     * persistentPassphrase is null. The admin entry is first replaced by a new LoginInfoPersistent
     * carrying only the passphrase. The whole map is then read back, each entry (admin included)
     * gets the passphrase, and the map is written once. Both writes use the data key decrypted
     * from the admin password.
     */
    @Override
    public void setPersistentPassphrase(char[] adminPassword, char[] persistentPassphrase) throws TSAGeneralException, TSAAccountAccessException {

        boolean debug = Utils.debugLevel();

        // A wrong admin password throws here, before either container is read or written.
        byte[] adminKey = getUserKey("admin", adminPassword);

        HashMap<String, LoginInfoPersistent> map = null;

        LoginInfoPersistent entry = null;

        byte[] iv = null;

        try {

            // A new, empty entry, so saveLoginInfo below discards whatever the admin entry held
            // before and keeps only the passphrase.
            entry = new LoginInfoPersistent();

            if (debug) {
                if (persistentPassphrase == null) {
                    //
                    //  If unsetting persistent access, clear the persistent passphrase for the admin.
                    //
                    System.out.println("Removing persistent passphrase from admin account");
                } else {
                    //
                    //  If setting persistent access, add the persistent passphrase for the admin.
                    //
                    System.out.println("Adding persistent passphrase to admin account");
                }
            }

            entry.setPersistentPassphrase(persistentPassphrase);

            if (debug) {
                System.out.println("Updating admin");
            }

            // adminKey is the shared data key, so this rewrites the data container with only the
            // admin entry replaced.
            saveLoginInfo(adminKey, "admin", entry);

            // The admin entry is already written at this point; entry is reused as the loop
            // variable further down.
            Utils.clearObject(entry);

            iv = this.crypto.defaultValue();

            if (debug) {
                if (persistentPassphrase == null) {
                    //
                    //  If unsetting persistent access, clear the persistent passphrase for the user accounts.
                    //
                    System.out.println("Removing persistent passphrase from user accounts");
                } else {
                    //
                    //  If setting persistent access, add the persistent passphrase for the user accounts.
                    //
                    System.out.println("Adding persistent passphrase to user accounts");
                }

            }

            if (debug) {
                System.out.println("Fetching logins");
            }

            // Re-reads the file just written, so the map now holds the new admin entry and the
            // loop below sets the passphrase on it again.
            map = readData(adminKey, iv);

            if (map == null) {
                System.out.println("There are no logins");
                return;
            }

            Set<Map.Entry<String, LoginInfoPersistent>> entrySet = map.entrySet();

            // Each entry is changed in place and put back under its existing key, which is not a
            // structural change to the HashMap, so the iteration is not disturbed.
            for (Map.Entry<String, LoginInfoPersistent> set_entry : entrySet) {

                entry = (LoginInfoPersistent) set_entry.getValue();

                if (debug) {
                    System.out.println("Updating user: " + set_entry.getKey());
                }

                entry = (LoginInfoPersistent) set_entry.getValue();

                // A null argument clears the passphrase on this entry, just as it did for the
                // admin entry above.
                entry.setPersistentPassphrase(persistentPassphrase);

                map.put(set_entry.getKey(), entry);
            }

            if (debug) {
                System.out.println("Flushing data map to " + this.dataPath);
            }

            // One write covers all users. If anything before this throws, the data file keeps the
            // state left by the earlier admin-only write.
            writeData(adminKey, iv, map);

            if (debug) {
                System.out.println("Passphrase storage complete");
            }

        } finally {
            // These clears also run on the early return taken when the map is null.
            Utils.clearObject(adminKey);
            Utils.clearObject(map);
            Utils.clearObject(entry);
            Utils.clearObject(iv);
        }
    }

    /**
     *
     *
     * @param   adminPassword The admin password.
     *
     * @return  true if a non-null and non-zero length persistent passphrase is set.  Return false for all other
     *          scenarios.
     *
     * @throws  TSAGeneralException
     * @throws  TSAAccountAccessException If the main storage data cannot be decrypted using the admin credentials.
     */
    @Override
    public boolean isPersistentPassphraseSet(char[] adminPassword) throws TSAGeneralException, TSAAccountAccessException {

        // A wrong admin password is thrown as TSAAccountAccessException rather than reported as
        // false.
        char[] persistentPassphrase = getPersistentPassphrase(adminPassword);

        try {
            // An empty array counts as not set; a passphrase of length 0 gives false.
            return ((persistentPassphrase != null) && (persistentPassphrase.length > 0));
        } finally {
            Utils.clearObject(persistentPassphrase);
        }
    }

    /**
     * Loads the admin entry with the admin password and returns a copy of its passphrase, or null
     * when none is stored.
     */
    @Override
    public char[] getPersistentPassphrase(char[] adminPassword)
            throws TSAGeneralException, TSAAccountAccessException {

        LoginInfoPersistent admin = getLoginInfoPersistentForUser("admin", adminPassword);

        char[] persistentPassphrase = null;

        try {

            persistentPassphrase = admin.getPersistentPassphrase();

            if (persistentPassphrase == null) {
                return null;
            }

            // The clone is made before the finally runs. The caller therefore gets its own array,
            // while the array taken from the entry is passed to clearObject.
            return persistentPassphrase.clone();

        } finally {

            Utils.clearObject(persistentPassphrase);
            Utils.clearObject(admin);

        }
    }

    /** {@inheritDoc} */
    @Override
    public void createInitialUser(char[] password) throws TSAAccountAccessException, TSAGeneralException {

        byte[] keyData   = null;
        byte[] salt      = null;
        byte[] cryptoKey = null;
        byte[] encrypted = null;
        byte[] iv        = null;

        try {

            // Any entry at all blocks initialisation; the test is on the map's size, not on the
            // presence of the admin name.
            HashMap<String, UserInfo> users = readUsers();
            //
            //  If one or more users exits, the admin account already exists.  Return without creating a new one.
            //
            //  If an additional user is desired, call "createOrUpdateUser".
            //
            if (users.size() != 0) {
                throw new TSAAccountAccessException("The admin account already exists.");
            }

            //  Delete both containers, in case there's residual junk in one of them.
            deleteContainers();

            // These 16 random bytes become the data key. They are stored only encrypted under the
            // admin password, and later used directly as the 128-bit AES key of the data
            // container.
            keyData = this.utils.getRandomData(16);
            System.out.println("Creating 'admin' account ...");
            //
            //  Create the admin account.
            //
            salt = this.utils.getRandomData(16);
            // Each account gets a fresh 16-byte salt, stored next to the ciphertext, so
            // getUserKeyFromMap can make the same key again from the same password.
            cryptoKey = this.crypto.makeKey(password, salt);

            iv = this.crypto.defaultValue();

            encrypted = this.crypto.encrypt(cryptoKey, iv, keyData);
            //
            //  Add the admin account to the users container:
            //
            users.put("admin", new UserInfo(encrypted, salt));

            // The users container is written before the data container exists. saveLoginInfo then
            // finds no data file, starts from an empty map and stores the admin entry.
            writeUsers(users);

            LoginInfoPersistent entry = new LoginInfoPersistent();

            // Encrypted with keyData itself, which is exactly what getUserKey returns for admin
            // from now on.
            saveLoginInfo(keyData, "admin", entry);

            System.out.println("Successfully created the admin account.");

        } finally {
            Utils.clearObject(encrypted);
            Utils.clearObject(cryptoKey);
            Utils.clearObject(salt);
            Utils.clearObject(keyData);
            Utils.clearObject(iv);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void validateUser(String userName, char[] password) throws TSAAccountAccessException, TSAGeneralException {

        // Success is signalled only by returning without an exception; the decrypted key is
        // cleared and not kept.
        byte[] key = null;

        try {
            key = getUserKey(userName, password);
        } finally {
            Utils.clearObject(key);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void validateAdminUser(char[] adminPassword) throws TSAAccountAccessException, TSAGeneralException {

        // Admin is checked like any other account, under the fixed name 'admin'.
        validateUser("admin", adminPassword);
    }

    /** {@inheritDoc} */
    @Override
    public void resetUserPassword(char[] adminPassword, String targetUser, char[] newPassword)
        throws TSAAccountAccessException, TSAGeneralException {

        // Gives targetUser a new password by encrypting the data key, recovered from the admin
        // password, under a key made from the new password and a fresh salt. Only the users
        // container is rewritten, and the data container and its key stay the same, so the user's
        // stored login info stays readable. targetUser may be 'admin', which changes the admin
        // password.
        byte[] adminKey     = null;
        byte[] iv           = null;
        byte[] cryptoSalt   = null;
        byte[] cryptoKey    = null;
        byte[] encrypted    = null;
        UserInfo entry      = null;

        try {

            adminKey = getAdminKey(adminPassword);

            if (adminKey == null) {
                return;
            }

            HashMap<String, UserInfo> users = readUsers();

            // An unknown target is reported and ignored rather than thrown, so this method never
            // creates an account.
            if (!users.containsKey(targetUser)) {
                System.err.println("User doesn't exist: " + targetUser);
                return;
            }

            //  Encrypt the data using the new password:

            cryptoSalt = this.utils.getRandomData(16);
            cryptoKey  = this.crypto.makeKey(newPassword, cryptoSalt);
            iv         = this.crypto.defaultValue();
            // The plaintext is the data key, the same bytes every other entry decrypts to, which
            // keeps the shared-key invariant.
            encrypted  = this.crypto.encrypt(cryptoKey, iv, adminKey);
            entry      = new UserInfo(encrypted, cryptoSalt);

            users.put(targetUser, entry);

            writeUsers(users);

            System.out.println("Password reset for user: " + targetUser);

        } finally {

            Utils.clearObject(encrypted);
            Utils.clearObject(cryptoKey);
            Utils.clearObject(cryptoSalt);
            Utils.clearObject(adminKey);
            Utils.clearObject(iv);
            Utils.clearObject(entry);
        }
    }

    /**
     * Checks that an admin account exists, that the name is not the admin name and that the admin
     * password decrypts. Unless wipeData is true, it then asks on the console before overwriting
     * an existing user. Finally it stores the user's key entry and login info through saveUser.
     */
    @Override
    public void createOrUpdateUser(char[] adminPassword, String userName,
                                   char[] password, LoginInfoPersistent loginInfoPersistent,
                                   boolean wipeData) throws TSAGeneralException, TSAAccountAccessException {

        LoginInfoPersistent entry = null;
        Object keyData = null;
        byte[] adminKey = null;

        try {

            HashMap<String, UserInfo> users = readUsers();

            // An empty users container means createInitialUser has not been run yet.
            if (users.size() == 0) {
                throw new  TSAAccountAccessException(
                    "Can't create user: The admin account does not exist.  Create the admin account."
                );
            }

            if (!users.containsKey("admin")) {
                throw new  TSAAccountAccessException("Admin account does not exist!!!");
            }

            // Lower-casing first means 'Admin' or 'ADMIN' is also refused here, even though
            // isAdminName itself is case-sensitive.
            if (isAdminName(userName.toLowerCase())) {
                throw new TSAAccountAccessException("The account name, " + "admin" +
                           ", is used for administrative purposes, and is not allowed " +
                           "as a Token Service user.");
            }

            adminKey = getAdminKey(adminPassword);

            if (adminKey == null) {
                return;
            }

            // With wipeData true, the confirmation is skipped and an existing user is overwritten
            // without asking.
            if (!wipeData && users.containsKey(userName)) {

                String input;

                // Asks again until the answer starts with 'y' or 'n'. A null answer ends the loop
                // and counts as no. Matching is case-sensitive, so an answer of 'Y' is asked
                // again.
                do {

                    System.out.print("User, " + userName + ", already exists.  Update login info? [y/n] ");

                    input = this.utils.getInputString();

                } while ((input != null) && !input.startsWith("y") && !input.startsWith("n"));

                if (input == null || !input.startsWith("y")) {
                    System.out.println("Cancelled");
                    return;
                }
            }

            // saveUser passes adminKey to clearObject itself, and the finally below passes it
            // again.
            saveUser(adminKey, userName, password, loginInfoPersistent);

            System.out.println("Successfully created or updated new user: " + userName);

        } finally {

            Utils.clearObject(adminKey);
            Utils.clearObject(entry);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleteUser(char[] adminPassword, String userName)
            throws TSAGeneralException, TSAAccountAccessException {

        // Removes a user from both containers after checking the admin password. The users file is
        // written last, after the data entry is gone. A user who has no data entry still loses the
        // users entry, with only a warning printed.
        byte[] adminKey = null;

        try {

            adminKey = getAdminKey(adminPassword);

            if (adminKey == null) {
                return;
            }

            // This check is case-sensitive, unlike the one in createOrUpdateUser, so a name such
            // as 'Admin' passes it.
            if (isAdminName(userName)) {
                System.err.println("Can't delete the admin account");
                return;
            }

            HashMap<String, UserInfo> users = readUsers();

            if (!users.containsKey(userName)) {
                System.err.println("User does not exist: " + userName);
                return;
            }

            System.out.println("Deleting user: " + userName);

            // Removed only in memory here. The change reaches disk at writeUsers, after
            // deleteLoginInfo has already rewritten the data file.
            users.remove(userName);

            if (!deleteLoginInfo(adminKey, userName)) {
                System.err.println("Warning: " + userName + " was not in the data container.");
            }

            writeUsers(users);

        } finally {
            Utils.clearObject(adminKey);
        }
    }

    /** {@inheritDoc} */
    @Override
    public HashMap getAllUserData(char[] adminPassword)
            throws TSAGeneralException, TSAAccountAccessException {

        // Returns the decrypted data map, keyed by user name, with the admin entry removed.
        HashMap<String, LoginInfoPersistent> map = null;

        byte[] adminKey = null;

        byte[] iv = null;

        try {

            adminKey = getAdminKey(adminPassword);
            if (adminKey == null) {
                return map;
            }

            iv = this.crypto.defaultValue();

            // The exclude flag removes 'admin' only after any format conversion, so the file on
            // disk keeps the admin entry.
            map = readDataFiltered(adminKey, iv, true);

        } finally {
            Utils.clearObject(adminKey);
            Utils.clearObject(iv);
        }

        // An empty map is still returned; the only extra step is a console note.
        if (map.size() == 0) {

            System.out.println("No users exist");

            return map;
        }

        return map;
    }

    /**
     * Prints each non-admin entry through its toString. Each entry is passed to clearObject after
     * it is printed, and the whole map at the end.
     */
    @Override
    public void showAllUsers(char[] adminPassword)
            throws TSAGeneralException, TSAAccountAccessException {

        HashMap allUserData = getAllUserData(adminPassword);

        Set<Map.Entry<String, LoginInfoPersistent>> entrySet = allUserData.entrySet();

        LoginInfoPersistent entry;

        for (Map.Entry<String, LoginInfoPersistent> set_entry : entrySet) {

            entry = null;

            try {

                entry = set_entry.getValue();

                System.out.println(
                    "User: " + set_entry.getKey() + ": " + entry
                );

            } finally {
                Utils.clearObject(entry);
            }
        }

        Utils.clearObject(allUserData);
    }

    /**
     * 
     *
     * @return A list of current Token Service users, not including the built-in admin account.
     *
     * @throws  TSAGeneralException
     */
    @Override
    public ArrayList getUsersList() throws TSAGeneralException {
        // The admin account is left out by default.
        return getUsersList(false);
    }

    /**
     * @param includeAdminUser If false, don't list the admin user.  This is the default behavior if 
     *        {@link #getUsersList()} is called.  For more flexible behavior, use this method.
     *
     * @return A list of current Token Service users.
     *
     * @throws  TSAGeneralException
     */
    public ArrayList getUsersList(boolean includeAdminUser) throws TSAGeneralException {

        // Reads only the unencrypted users container, so no password is needed; names come in
        // HashMap key-set order.
        HashMap<String, UserInfo> allAccounts = readUsers();

        ArrayList<String> list = new ArrayList<String>(allAccounts.size());

        Set<String> accounts = allAccounts.keySet();

        for (String name : accounts) {

            // Example: keys {admin, alice} give [alice] when includeAdminUser is false, and both
            // names when it is true.
            if (!includeAdminUser && isAdminName(name)) {
                continue;
            }

            list.add(name);
        }

        return list;
    }

    /**
     *
     * @param name The user name.
     *
     * @return If the user name is "admin", return true.  return false for any other user name.
     *
     * @throws TSAGeneralException
     */
    @Override
    public boolean isAdminUser(String name) throws TSAGeneralException {
        return isAdminName(name);
    }

    /**
     * @return true if the admin user exists.
     * @throws TSAGeneralException
     */
    @Override
    public boolean hasAdminUser() throws TSAGeneralException {
        // Must ask for the admin entry explicitly, because getUsersList() with no argument always
        // drops it.
        ArrayList users = getUsersList(true);
        return listContains(users, "admin");
    }

    /**
     * Sees if the given user name already exists.
     *
     * @param userName
     * @return
     * @throws TSAGeneralException
     */
    @Override
    public boolean hasUser(String userName) throws TSAGeneralException {
        // Uses the list without admin, so hasUser("admin") is false even when the admin account
        // exists.
        ArrayList<String> users = getUsersList();
        return listContains(users, userName);
    }

    /**
     * Linear scan using equals, so the match is exact and case-sensitive.
     */
    private boolean listContains(ArrayList list, String target) {
        for (String name : (ArrayList<String>)list) {
            if (name.equals(target)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reports on the console only whether the two containers agree. It opens the data container
     * with the admin password, reads the users container, runs both cross-checks and prints a
     * combined verdict with recovery steps. Errors are printed and end the check instead of being
     * thrown.
     */
    @Override
    public void checkConsistency(char[] adminPassword) {

        final String uniqueBreakText = "===================================================================";

        System.out.println(uniqueBreakText);
        System.out.println("======================= Consistency Checker =======================");
        System.out.println(uniqueBreakText);

        HashMap<String, LoginInfoPersistent> dataEntries = null;
        HashMap<String, UserInfo> userEntries = null;

        byte[] adminKey = null;

        byte[] iv = null;

        try {

            // A wrong or empty admin password surfaces as TSAAccountAccessException, which is
            // caught below and ends the check with its message.
            adminKey = getAdminKey(adminPassword);
            if (adminKey == null) {
                return;
            }

            System.out.println(uniqueBreakText);

            iv = this.crypto.defaultValue();
            System.out.println("Opening: " + this.dataPath);
            dataEntries = readData(adminKey, iv);

            System.out.println("The data container has " + dataEntries.size() + " entry/entries.");

        } catch (TSAAccountAccessException e) {
            System.err.println(e.getLocalizedMessage());
            return;
        } catch (TSAGeneralException e) {
            System.err.println("Error displaying all users");
            e.printStackTrace();
            return;
        } finally {
            Utils.clearObject(adminKey);
            Utils.clearObject(iv);
        }

        try {
            //
            //  User data.
            //
            System.out.println("Opening: " + this.usersPath);
            userEntries= readUsers();

            // A single entry is expected to be admin alone, as right after createInitialUser; both
            // outcomes are printed to the error stream.
            if (userEntries.size() == 1) {
                if (!userEntries.containsKey("admin")) {
                    System.err.println("The users container has 1 entry, and it's not the admin user. Not ok.");
                } else {
                    System.err.println("The users container has 1 entry, and it's the admin user. Ok.");
                }
            } else {
                System.out.println("The users container has " + userEntries.size() + " entry/entries.");
            }

        } catch (TSAGeneralException e) {
            Utils.clearObject(dataEntries);
            System.err.println("Failed to get users from storage");
            e.printStackTrace();
            return;
        }

        // nameCollision holds the result of verifyUserEntriesInData. True means every non-admin
        // user has a data entry and the admin account was found.
        boolean nameCollision;
        //
        //  Check 1: Check that each user entry has an entry in the data container.
        //
        nameCollision = verifyUserEntriesInData(userEntries, dataEntries);
        //
        //  Check 2: Check that each entry in the data container has a user entry.
        //
        System.out.println(uniqueBreakText);
        boolean dataResult = verifyDataEntriesInUsers(userEntries, dataEntries);
        //
        //  Report the overall result.
        //
        if (!nameCollision) {
            System.err.println("Problems found in users storage");
        }

        if (!dataResult) {
            System.err.println("Problems found in data storage");
        }

        System.out.println(uniqueBreakText);

        // Recovery advice is printed only when at least one of the two checks failed.
        if (nameCollision && dataResult) {
            System.out.println("No problems detected.");
        } else {
            System.err.println("If it's necessary to recreate the users and data containers, delete the following two files:");
            System.err.println("  " + this.usersPath);
            System.err.println("  " + this.dataPath);
            System.err.print("And run with the '-init' parameter.  ");
            System.err.println("Doing this will require recreating all token service users, however.");
        }

        System.out.println(uniqueBreakText);

        Utils.clearObject(dataEntries);
    }

    /**
     * Walks the data map and flags any non-admin name that has no users entry; the result is false
     * if at least one such name is found. The admin data entry is skipped.
     */
    private boolean verifyDataEntriesInUsers(HashMap<String, UserInfo> userEntries,
                                HashMap<String, LoginInfoPersistent> dataEntries) {

        final String uniqueBreakText = "===================================================================";

        System.out.println(uniqueBreakText);
        System.out.println("Verifying that users who are in the data container are also in the users container");

        boolean returnValue = true;

        LoginInfoPersistent loginInfo;

        Set<Map.Entry<String, LoginInfoPersistent>> dataSet = dataEntries.entrySet();

        for (Map.Entry<String, LoginInfoPersistent> entry : dataSet) {

            loginInfo = null;

            try {

                String entryKey = entry.getKey();

                if (isAdminName(entryKey)) {
                    continue;
                }

                loginInfo = entry.getValue();

                    if (!userEntries.containsKey(entryKey)) {
                        System.err.println("User, '" +
                                            entryKey + "', has an entry in the data container, but not in " +
                                            "the users container!!!");
                        returnValue = false;
                    } else {
                        System.out.println(
                            "User, '" + entryKey +
                            "' has an entry in the users container. Ok."
                        );
                    }

            } finally {
                Utils.clearObject(loginInfo);
            }
        }

        return returnValue;

    }

    /**
     * Walks the users map: each non-admin name must also be a data key, and admin must be present.
     * Admin having a data entry is printed as not ok but does not change the result. False comes
     * only from a user without data or from a missing admin.
     */
    private boolean verifyUserEntriesInData(HashMap<String, UserInfo> userEntries,
                                   HashMap<String, LoginInfoPersistent> dataEntries) {

        final String uniqueBreakText = "===================================================================";

        System.out.println(uniqueBreakText);
        System.out.println("Verifying that users who are in the users container are also in the data container");

        // Used as a flag, set to 1 once the admin name is seen.
        int adminUserFound = 0;

        boolean returnValue = true;

        Set<Map.Entry<String, UserInfo>> userSet = userEntries.entrySet();

        for (Map.Entry<String, UserInfo> userEntry : userSet) {

            UserInfo userInfo = null;

            try {
                //
                //  A hit on the current key in a data entry is a hit.
                //
                String entryKey = userEntry.getKey();

                if (isAdminName(entryKey)) {

                    adminUserFound = 1;

                    if (dataEntries.containsKey(entryKey)) {
                        System.err.println("Admin user, '" + entryKey + "', is present, but has data associated. Not ok.");
                    } else {
                        System.out.println("Admin user, '" + entryKey + "', is present, and as expected, doesn't have" +
                                            " an entry in the data container. Ok.");
                    }

                    continue;
                }
                //
                //  It's a token service user, and should have an entry in the data container.
                //
                userInfo = userEntry.getValue();

                boolean ok = dataEntries.containsKey(entryKey);

                if (!ok) {
                    returnValue = false;
                    System.err.println("User, '" +
                                        entryKey + "', has an entry in users container, but not in " +
                                        "the data container!!!");
                } else {
                    System.out.println("User, '" + entryKey + "' has an entry in the data container. Ok.");
                }
            } finally {
                Utils.clearObject(userInfo);
            }
        }

        if (adminUserFound == 0) {
            returnValue = false;
            System.err.println("Didn't find the admin user, 'admin'. Not ok.");
        }

        return returnValue;
    }

    /**
     *
     * @param adminPassword The admin password.
     *
     * @return The data key, decrypted with the admin credentials.  It is used to read and write the data container.
     *
     * @throws TSAGeneralException
     * @throws TSAAccountAccessException
     */
    private byte[] getAdminKey(char[] adminPassword)
                    throws TSAGeneralException, TSAAccountAccessException {

        // Rejects a null or empty password before any file is read; otherwise the admin entry is
        // decrypted like any other account.
        final String adminName = "admin";

        if ((adminPassword == null) || (adminPassword.length == 0)) {
            throw new  TSAAccountAccessException("Password not specified");
        }

        return getUserKey(adminName, adminPassword);
    }

    /**
     * 
     *
     * @param adminKey
     * @param userName
     * @param password
     * @param entry
     *
     * @throws  TSAGeneralException
     * @throws  TSAAccountAccessException If the given name is invalid.
     */
    private void saveUser(byte[] adminKey, String userName, char[] password,
            LoginInfoPersistent entry) throws TSAGeneralException, TSAAccountAccessException {

        // Runs before any file is read, so a rejected name or password leaves both containers
        // untouched.
        this.utils.validateCredentials(userName, password);

        HashMap<String, UserInfo> users = readUsers();

        byte[] cryptoSalt = null;
        byte[] cryptoKey  = null;
        byte[] encrypted  = null;
        byte[] iv         = null;

        try {

            //  Encrypt the admin key with the user's password:

            cryptoSalt = this.utils.getRandomData(16);
            cryptoKey  = this.crypto.makeKey(password, cryptoSalt);
            iv         = this.crypto.defaultValue();
            // The user's entry holds the data key encrypted under a key made from their own
            // password, so their password alone recovers the shared data key.
            encrypted  = this.crypto.encrypt(cryptoKey, iv, adminKey);

            users.put(userName, new UserInfo(encrypted, cryptoSalt));
            //
            //  Do the key store last, so that if there's a collision, or some issue with the user name, there won't be
            //  residue in the storage file system when the error is thrown.
            //
            saveLoginInfo(adminKey, userName, entry);

            // If saveLoginInfo throws, this write never happens and the users file keeps its
            // previous content.
            writeUsers(users);

        } finally {
            Utils.clearObject(encrypted);
            Utils.clearObject(cryptoKey);
            Utils.clearObject(cryptoSalt);
            // After this returns, the caller's adminKey array has also been through clearObject.
            Utils.clearObject(adminKey);
            Utils.clearObject(iv);
        }
    }

    /**
     * Retrieves the key that is stored for the user in the users container.
     *
     * @param   userName
     * @param   password
     *
     * @return  The user key.  The caller must call {@link Utils#clearObject}.
     *
     * @throws  TSAGeneralException
     * @throws  TSAAccountAccessException If the password is incorrect, or the user doesn't exist.
     */
    private byte[] getUserKey(String userName, char[] password)
                    throws TSAGeneralException, TSAAccountAccessException {

        // Re-reads the users file on every call, so a password change or reset applies to the very
        // next call.
        HashMap<String, UserInfo> users = readUsers();

        return getUserKeyFromMap(users, userName, password);
    }

    /**
     *
     * @param map
     * @param userName
     * @param password
     *
     * @return The user key.  The caller must call {@link Utils#clearObject}.
     *
     * @throws  TSAGeneralException
     * @throws  TSAAccountAccessException
     */
    @SuppressWarnings("null")
    private byte[] getUserKeyFromMap(HashMap<String, UserInfo> map, String userName, char[] password)
        throws TSAGeneralException, TSAAccountAccessException {

        // An empty map means no account exists yet; the exception carries a message pointing at
        // initialisation only when the name is 'admin'.
        if (map.size() == 0) {
            //
            //  getUserKey is being called with no entries in the users container.  This indicates that this is the
            //  first time the token system has been used, and that we need to create the admin user.
            //
            if (isAdminName(userName)) {
                //
                //  The caller should call "createInitialUser()" to create the admin user.
                //
                throw new TSAAccountAccessException("Unknown user.  Has the system been initialized?");

            } else {
                throw new TSAAccountAccessException();
            }
        }

        // An unknown user here and a null decryption below both raise a message-less
        // TSAAccountAccessException, so the two cases look the same to callers.
        if (!map.containsKey(userName)) {
            throw new TSAAccountAccessException();
        }

        byte[] cryptoKey  = null;
        byte[] encrypted  = null;
        byte[] iv         = null;
        UserInfo userInfo = null;

        try {

            userInfo  = map.get(userName);
            // The salt stored at creation or at the last password reset makes the same password
            // give the same key.
            cryptoKey = this.crypto.makeKey(password, userInfo.salt);
            encrypted = userInfo.ciphertext;

            if (encrypted == null) {
                throw new TSAGeneralException("Failed to retrieve key bytes from storage.");
            }

            iv = this.crypto.defaultValue();

            byte[] decrypted = this.crypto.decrypt(cryptoKey, iv, encrypted);

            // A null result from decrypt is treated as wrong credentials.
            if (decrypted == null) {
                throw new TSAAccountAccessException();
            }

            return decrypted;

        } finally {
            Utils.clearObject(cryptoKey);
            Utils.clearObject(encrypted);
            Utils.clearObject(iv);
            Utils.clearObject(userInfo);
        }
    }

    private String getStorageLocation() throws TSAGeneralException {

        // The system property overrides the jar directory, and a trailing slash is added only on
        // this path; for example, /srv/tsa becomes /srv/tsa/.
        String storageLoc = System.getProperty("StorageLocation");

        if (storageLoc == null) {
            storageLoc = this.utils.getJarDirectory();
        } else {
            if (!this.utils.isValidDirectory(storageLoc)) {
                throw new TSAGeneralException("Invalid storage location: " + storageLoc);
            }
            if (!storageLoc.endsWith("/")) {
                storageLoc += "/";
            }
        }

        return storageLoc;
    }

    /**
     * Does a case-sensitive compare of 'name' against the 'administrative' name.
     *
     * @param name
     */
    private boolean isAdminName(String name) {
        // compareTo returns 0 only for an exact, case-sensitive match; a null name throws
        // NullPointerException.
        return (0 == name.compareTo("admin"));
    }

    /**
     * Deletes each file that exists. The result of delete is not checked, so a file that cannot be
     * removed stays in place without any report.
     */
    void deleteContainers() {

        if ((new File(this.dataPath)).exists()) {
            (new File(this.dataPath)).delete();
        }

        if ((new File(this.usersPath)).exists()) {
            (new File(this.usersPath)).delete();
        }
    }

    /**
     * @return  A new HashMap object if the storage could not be opened.
     *
     * @throws  TSAGeneralException
     */
    private HashMap<String, UserInfo> readUsers() throws TSAGeneralException {

        // A missing users file gives an empty map, which callers read as an uninitialised system.
        // Any other read or cast failure becomes TSAGeneralException.
        HashMap<String, UserInfo> map = null;

        try {

            if (Utils.debugLevel()) {
                System.out.println("Opening " + this.usersPath);
            }

            FileInputStream fileIn         = new FileInputStream(this.usersPath);
            ObjectInputStream objectInput  = new ObjectInputStream(fileIn);

            map = (HashMap<String, UserInfo>)objectInput.readObject();

            if (Utils.debugLevel()) {
                System.out.println("Closing " + this.usersPath);
            }

            objectInput.close();

        } catch (FileNotFoundException e) {
            //
            //  Log the exception if debugging is on.
            //
            if (TSAException.printAllStackTraces()) {
                TSAException.printTsException(e);
            }
            //
            //  Any other exception, such as a NullPointerException for "map", should fall through, and be thrown.
            //
        } catch (Exception e) {
            throw new TSAGeneralException("Failed to read user info from storage", e);
        }

        // Also covers a file that deserialises to null.
        if (map == null) {
            map = new HashMap<String, UserInfo>();
        }

        return map;
    }

    /**
     * Replaces the whole users file with the serialised map. The file itself is not encrypted;
     * only the ciphertext inside each UserInfo is.
     */
    private void writeUsers(HashMap<String, UserInfo> map) throws TSAGeneralException {

        try {

            FileOutputStream fileOut = null;

            fileOut = new FileOutputStream(this.usersPath);

            ObjectOutputStream out = new ObjectOutputStream(fileOut);

            out.writeObject(map);

            out.flush();
            out.close();

        } catch (Exception e) {
            throw new TSAGeneralException(e);
        }
    }

    /**
     * Reads the whole data map with the given key and returns a clone of the named user's entry.
     * When the user has no entry, it prints a message and returns null.
     */
    private LoginInfoPersistent loadLoginInfo(byte[] key, String userName)
                            throws TSAGeneralException {

        HashMap<String, LoginInfoPersistent> map = null;

        byte[] iv = this.crypto.defaultValue();

        try {

            map = readDataFiltered(key, iv, false);

            if (map == null) {
                System.err.println("There are no logins");
                return null;
            }

            if (!map.containsKey(userName)) {
                System.err.println("Login info for user does not exist: " + userName);
                return null;
            }

            // A clone is returned because the map is passed to clearObject in the finally.
            return (LoginInfoPersistent)(map.get(userName)).clone();

        } catch (CloneNotSupportedException e) {
            throw new TSAGeneralException(e);
        } finally {

            Utils.clearObject(iv);
            Utils.clearObject(map);
        }
    }

    /**
     * Read-modify-write of the whole data container: it reads the map, puts loginInfo under
     * userName (replacing any earlier entry) and writes everything back with the same key and IV.
     * A missing file yields an empty map, which is how the first entry gets stored.
     */
    private void saveLoginInfo(byte[] key, String userName, LoginInfoPersistent loginInfo)
                throws TSAGeneralException {

        HashMap<String, LoginInfoPersistent> map = null;
        byte[] iv = null;

        try {

            iv = this.crypto.defaultValue();

            map = readData(key, iv);

            if (map == null) {
                map = new HashMap<>();
            }

            if (map.containsKey(userName)) {
                System.out.println("Updating user: " + userName + "; Login Info: " + loginInfo);
            } else {
                System.out.println("Adding user: " + userName + "; Login Info: " + loginInfo);
            }

            map.put(userName, loginInfo);

            writeData(key, iv, map);

        } finally {
            Utils.clearObject(iv);
            Utils.clearObject(map);
        }
    }

    /**
     * @param key
     * @param userName
     * @return true if login found and removed, false otherwise
     * @throws TSAGeneralException
     */
    private boolean deleteLoginInfo(byte[] key, String userName) throws TSAGeneralException {

        // Returns true only after the entry is removed and the data file rewritten; a name with no
        // entry returns false without writing anything.
        HashMap<String, LoginInfoPersistent> map = null;

        byte[] iv = null;

        try {

            iv = this.crypto.defaultValue();

            map = readData(key, iv);

            if (map == null) {
                System.err.println("There are no logins");
                return false;
            }

            if (map.containsKey(userName)) {

                System.out.println("Deleting login info: " + map.get(userName));

                map.remove(userName);

                if (map.containsKey(userName)) {
                    throw new TSAGeneralException("Failed to delete user: " + userName);
                } else {
                    System.out.println("User has been deleted: " + userName);
                }

                writeData(key, iv, map);

                return true;

            } else {
                System.err.println("Can't delete user, " + userName + ".  User does not exist.");
                return false;
            }

        } finally {
            Utils.clearObject(iv);
        }
    }

    /**
     *
     * @param key
     * @param iv
     * @return A HashMap of users to LoginInfoPersistent objects.
     * @throws TSAGeneralException
     */
    private HashMap<String, LoginInfoPersistent> readData(byte[] key, byte[] iv)
        throws TSAGeneralException {

        // Keeps the admin entry; callers that write the map back need it so the admin entry is not
        // dropped from the file.
        return readDataFiltered(key, iv, false);
    }

    /**
     * @param key
     * @param iv
     * @param excludeAdminLoginInfo
     * @return A HashMap of users to LoginInfoPersistent objects.
     * @throws TSAGeneralException
     */
    @SuppressWarnings("unchecked")
    private HashMap<String, LoginInfoPersistent> readDataFiltered(byte[] key, byte[] iv, boolean excludeAdminLoginInfo)
        throws TSAGeneralException {

        // Decrypts the data file as an AES/CBC/PKCS5Padding stream with the given key and IV and
        // deserialises one HashMap from it. Maps holding LoginInfo values instead of
        // LoginInfoPersistent are converted and written straight back. Admin is then removed from
        // the returned map if asked. A missing file gives an empty map; any other failure becomes
        // TSAGeneralException.
        ObjectInputStream objectInput   = null;
        CipherInputStream cipherInput   = null;
        FileInputStream fileIn          = null;
        SecretKeySpec keySpec           = null;

        boolean debug = Utils.debugLevel();

        try {

            if (debug) {
                System.out.println("Opening storage for data: " + this.dataPath);
            }

            fileIn = new FileInputStream(this.dataPath);

            // The key bytes are used directly as the AES key, so their length decides the AES key
            // size: the 16 bytes from createInitialUser give AES-128.
            keySpec = new SecretKeySpec(key, "AES");

            if (debug) {
                System.out.println("Getting cipher instance");
            }
            //
            //  Create the object input stream using the cipher stream.
            //
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            if (debug) {
                System.out.println("Initializing cipher for decryption");
            }

            cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(iv));

            if (debug) {
                System.out.println("Creating cipher input stream");
            }
            //
            //  Read the encrypted file into the cryptoInput stream
            //
            cipherInput = new CipherInputStream(fileIn, cipher);

            if (debug) {
                System.out.println("Creating object input stream");
            }

            objectInput = new ObjectInputStream(cipherInput);

            if (debug) {
                System.out.println("Reading HashMap object for LoginInfoPersistent");
            }
            //
            //  De-serialize the map from the cipher input stream.
            //
            HashMap<String, LoginInfoPersistent> map = null;

            // Generic types are erased at run time, so this cast does not check the values;
            // LoginInfo objects can still be in the map, and convertLoginInfos handles them.
            map = (HashMap<String, LoginInfoPersistent>) objectInput.readObject();

            if (debug) {
                System.out.println("Successfully deserialized using LoginInfoPersistent");
            }
            //
            //  If this is the previous version of the data file, convert the login infos to the new "Persistent"
            //  version, and write the converted map back to the tsadata.dat file.
            //
            if (map.size() > 0) {
                if (convertLoginInfos(map)) {
                    if (debug) {
                        System.out.println("Flushing newly converted map to " + this.dataPath);
                        System.out.println("This file requires write permissions  if they're not set");
                    }

                    // The converted map still holds admin at this point, so the rewrite keeps the
                    // admin entry even when excludeAdminLoginInfo is true.
                    writeData(key, iv, map);

                    if (debug) {
                        System.out.println("One-time maintenance on " + this.dataPath + " is complete.");
                    }
                }
            }

            if (excludeAdminLoginInfo) {
                if (debug) {
                    System.out.println("Excluding the admin account");
                }
                
                // Only the returned map loses admin; the file is not rewritten for this.
                map.remove("admin");
            }

            return map;

        } catch (FileNotFoundException e) {
            //
            //  In this case, if debug is on, log an error, but return a new, empty data container.
            //
            if (debug) {
                System.err.println("File, " + this.dataPath + ", doesn't exist.  Creating new empty container.");
            }

            // This empty map lets saveLoginInfo create the data file on first use.
            return new HashMap<String, LoginInfoPersistent>();

        } catch (Exception e) {
            throw new TSAGeneralException("Failed to read login info from storage", e);
        } finally {
            //
            //  Close each of the streams, ignoring any errors.
            //
            if (objectInput != null) {
                // Streams are closed outermost first, and close failures are only logged, in debug
                // mode.
                try {
                    objectInput.close();
                } catch (IOException e) {
                    if (debug) {
                        System.err.println("Error closing stream.  Ignoring: " + e.getLocalizedMessage());
                    }
                }
            }
            if (cipherInput != null) {
                try {
                    cipherInput.close();
                } catch (IOException e) {
                    if (debug) {
                        System.err.println("Error closing crypto stream.  Ignoring: " + e.getLocalizedMessage());
                    }
                }
            }
            if (fileIn!= null) {
                try {
                    fileIn.close();
                } catch (IOException e) {
                    if (debug) {
                        System.err.println("Error closing file stream.  Ignoring: " + e.getLocalizedMessage());
                    }
                }
            }
        }
    }

    /**
     * Converts an older version of a LoginInfo to the current LoginInfoPersisent.
     * 
     * @param map
     * @return true if any entry was converted.
     * @throws TSAGeneralException
     */
    private boolean convertLoginInfos(HashMap<String, LoginInfoPersistent> map) throws TSAGeneralException {

        boolean debug = Utils.debugLevel();

        boolean mapChanged = false;

        try {

            Set<Map.Entry<String, LoginInfoPersistent>> entries = map.entrySet();

            for (Map.Entry<String, LoginInfoPersistent> entry : entries) {

                // Read as Object because, after the unchecked cast, a value may be a LoginInfo
                // despite the map's declared type.
                Object loginInfo = entry.getValue();

                if (loginInfo instanceof LoginInfo) {

                    if (debug) {
                        System.out.println("Converting LoginInfo to LoginInfoPersistent for token service user, " +
                                           entry.getKey());
                    }

                    mapChanged = true;

                    LoginInfo loginInfo_old = (LoginInfo) loginInfo;

                    LoginInfoPersistent loginInfoPersistent  = new LoginInfoPersistent(loginInfo_old);

                    // The key is already in the map, so this put is not a structural change and
                    // does not trigger ConcurrentModificationException in the loop.
                    map.put(entry.getKey(), loginInfoPersistent);

                    continue;
                }

                if (debug) {
                    System.out.println("LoginInfoPersistent okay for token service user, " +
                                        entry.getKey());
                }
            }

            if (!mapChanged && debug) {
                System.out.println("LoginInfo-to-LoginInfoPersistent conversion not necessary");
            }

        } catch (ClassCastException e) {

            if (debug) {
                System.err.println("Failed to read the LoginInfoPersistent map: " + e.getLocalizedMessage());
            }

            // Wrapped so that callers see a single exception type.
            throw new TSAGeneralException("Failed to read the LoginInfoPersistent map", e);
        }

        return mapChanged;
    }

    /**
     * Overwrites the data file with the map serialised and encrypted as AES/CBC/PKCS5Padding under
     * key and iv. readDataFiltered must later use the same key and IV to read it back.
     */
    private void writeData(byte[] key, byte[] iv, HashMap<String, LoginInfoPersistent> map) throws TSAGeneralException {

        try {

            FileOutputStream fileOut = new FileOutputStream(this.dataPath);

            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));

            CipherOutputStream cryptoOutput = new CipherOutputStream(fileOut, cipher);
            ObjectOutputStream out = new ObjectOutputStream(cryptoOutput);
            //
            //  Write the serialized hashmap.
            //
            out.writeObject(map);

            out.flush();
            // Closing the chain closes the CipherOutputStream, which finishes the cipher and
            // writes the final padded block; without it the file's end would be missing and
            // decryption would fail.
            out.close();

        } catch (Exception e) {
            throw new TSAGeneralException(e);
        }
    }
}
