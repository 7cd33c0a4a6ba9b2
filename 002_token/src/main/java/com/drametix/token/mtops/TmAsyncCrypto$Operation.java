package com.drametix.token.mtops;

/**
 * Operation enumeration.
 * 
 */
public enum TmAsyncCrypto$Operation {
  /**
   * Unknown.
   */
  Unknown,
  /**
   * Encrypt.
   */
  Encrypt,
  /**
   * MAC.
   */
  Mac,
  /**
   * Encrypt and MAC.
   */
  EncryptAndMac,
  /**
   * Decrypt.
   */
  Decrypt
}
