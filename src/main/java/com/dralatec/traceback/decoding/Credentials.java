/*
 * Holds a provider's two keys as package-visible final fields, set once by the constructor.
 */
package com.dralatec.traceback.decoding;

/**
 * The pair of keys a provider hands out.
 */
public final class Credentials {

   final String first;
   final String second;

   public Credentials(String first, String second) {
      this.first = first;
      this.second = second;
   }
}
