/*
 * Every call to decrypt throws UnsupportedOperationException, whatever block, key or flag it is
 * given, so no decoding ever runs.
 */
package com.dralatec.traceback.decoding;

/**
 * The providers' tables are empty, so nothing reaches this. Its decoding is not written here, by
 * the owner's rule.
 */
final class Decryptor {

   static void decrypt(char[] block, char[] key, boolean flag) {
      throw new UnsupportedOperationException("decoding is not part of this build");
   }
}
