/*
 * Groups two Provider implementations as static nested classes, each with private static state and
 * its own string routine. The first splits each int into two chars, passes groups of four through
 * Decryptor.decrypt with a cloned key table, and trims the result to a requested length. The
 * second maps each input code, read from the end backwards, through a char table after adding or
 * subtracting a delta and then subtracting a mask. In both, public methods and string routines
 * step shared static ints modulo 128, so their values depend on call order.
 */
package com.dralatec.traceback.decoding;

import com.smaato.sdk.core.SmaatoSdk;
import com.smaato.soma.bannerutilities.constant.Values;
import com.dralatec.traceback.IAgent;

public final class Providers {

   public static final class SmaatoSdkProvider implements Provider {

      private static int index = 1;
      private static int seed = 0;
      private static char[] table = new char[0];

      @Override
      public final String getName() {
         int nextSeed = seed + 55;
         index = nextSeed % 128;
         // An even sum picks 'I', which makes the outer test true and loads 17 chars, otherwise 29
         // are loaded; with seed 0 the sum is 55, odd, so 29 chars are kept.
         String result = ((nextSeed % 2 == 0 ? 'I' : 'N') != 'N' ? loadTable(new int[0], 17) : loadTable(new int[0], 29)).intern();
         int chain = index + 119;
         seed = chain % 128;
         if (chain % 2 != 0) {
            int trap = 87 / 0;
         }
         return result;
      }

      @Override
      public final Class getTargetClass() {
         int local = seed + 61;
         index = local % 128;
         Class<SmaatoSdk> targetClass;
         if (local % 2 != 0) {
            targetClass = SmaatoSdk.class;
         } else {
            targetClass = SmaatoSdk.class;
            // Deliberate null dereference on this counter state
            ((SmaatoSdkProvider) null).superHashCode();
         }

         int chain = seed + 115;
         index = chain % 128;
         if (chain % 2 == 0) {
            ((SmaatoSdkProvider) null).superHashCode();
         }
         return targetClass;
      }

      @Override
      public final Credentials getCredentials() {
         // The two credential parts are kept at 21 and 3 chars; the length argument only sets how
         // many assembled chars survive.
         String keyA = loadTable(new int[0], 21);
         String keyB = loadTable(new int[0], 3);
         Credentials creds = new Credentials(keyA.intern(), keyB.intern());

         int step = index + 55;
         seed = step % 128;
         return creds;
      }

      @Override
      public final Adapter createAdapter(IAgent agent) {
         String tag = loadTable(new int[0], 6);
         Adapter adapter = new SmaatoAdapter(tag.intern(), agent);
         int tick = seed + 77;
         index = tick % 128;
         return adapter;
      }

      @Override
      public final String getTag() {
         int tick = seed + 75;
         index = tick % 128;

         String name = loadTable(new int[0], 6).intern();
         int next = seed + 53;
         index = next % 128;
         if (next % 2 == 0) {
            int safety = 61 / 0;
         }
         return name;
      }

      // Each pair of ints yields four chars, decrypted in place with a copy of the key table
      private static String loadTable(int[] src, int length) {
         // The parity of the new seed picks the layout: even starts at index 0 with a buffer twice
         // src.length, odd starts at index 1 with a buffer of exactly src.length, so writing
         // begins at position 2.
         int start = index + 123;
         seed = start % 128;
         char[] cipher;
         char[] result;
         char[] buffer;
         int i;

         if (start % 2 == 0) {
            cipher = new char[4];
            buffer = new char[src.length << 1];
            // Cloning means any change decrypt makes to the table stays out of the shared static
            // copy.
            result = table.clone();
            i = 0;
         } else {
            cipher = new char[4];
            buffer = new char[src.length >> 0];
            result = table.clone();
            i = 1;
         }

         while (i < src.length) {
            int seedNow = index + 73;
            seed = seedNow % 128;

            // Each int gives its high 16 bits then its low 16 bits; 0x00410042 yields 'A' then
            // 'B'.
            cipher[0] = (char) (src[i] >> 16);
            cipher[1] = (char) src[i];
            int nxt = i + 1;
            cipher[2] = (char) (src[nxt] >> 16);
            cipher[3] = (char) src[nxt];

            // decrypt works on the four chars in place, and they are stored at twice the int
            // index, keeping source order.
            Decryptor.decrypt(cipher, result, false);

            int j = i << 1;
            buffer[j] = cipher[0];
            buffer[j + 1] = cipher[1];
            buffer[j + 2] = cipher[2];
            buffer[j + 3] = cipher[3];
            i += 2;
         }

         // A length below the buffer size drops trailing chars of the last block; a larger one
         // makes the String constructor throw.
         String assembled = new String(buffer, 0, length);

         int m2 = seed + 105;
         index = m2 % 128;

         return assembled;
      }

      /**
       * Reaches Object.hashCode directly, skipping any override.
       */
      private int superHashCode() {
         return super.hashCode();
      }
   }

   public static final class SmaatoValuesProvider implements Provider {

      private static int phase = 1;
      private static int offset = 0;
      /**
       * Subtracted from every looked-up char; 0b1001110 is 78.
       */
      private static int mask = 0b1001110;
      /**
       * useReverse takes priority over useSwap, and the codes array is read only when both are
       * false.
       */
      private static boolean useReverse = true;
      private static boolean useSwap = true;
      private static char[] charTable = new char[0];

      @Override
      public final String getName() {
         int idx = phase + 35;
         offset = idx % 128;
         String name = decode(null, 127, null, "").intern();
         int nxt = phase + 59;
         offset = nxt % 128;
         int residual = nxt % 2;
         return name;
      }

      @Override
      public final Class getTargetClass() {
         int idx = phase + 1;
         offset = idx % 128;

         Class<Values> result = Values.class;

         int nxt = offset + 79;
         phase = nxt % 128;
         if (nxt % 2 == 0) {
            int trap = 69 / 0;
         }
         return result;
      }

      @Override
      public final Credentials getCredentials() {
         String first = decode(null, 127, null, "").intern();
         String second = decode(null, 127, null, "").intern();
         Credentials out = new Credentials(first, second);

         int nxt = offset + 29;
         phase = nxt % 128;
         return out;
      }

      @Override
      public final Adapter createAdapter(IAgent agent) {
         String tag = decode(null, 127, null, "").intern();
         Adapter adapter = new SmaatoValuesAdapter(tag, agent);

         int nxt = offset + 53;
         phase = nxt % 128;
         if (nxt % 2 == 0) {
            int length = ((Object[]) null).length;
         }
         return adapter;
      }

      @Override
      public final String getTag() {
         int nxt = phase + 13;
         offset = nxt % 128;
         // An odd sum picks delta 37, an even one 127; with phase 1 the sum is 14, so 127 is used.
         int base = (nxt % 2 != 0) ? 37 : 127;
         String tag = decode(null, base, null, "").intern();

         int nxt2 = phase + 93;
         offset = nxt2 % 128;
         return tag;
      }

      // Maps each input value (read back to front) through the char table, shifted by delta and mask
      private static String decode(String dataKey, int delta, int[] codes, String key) {
         try {
            Object keyBytes = key;

            if (key != null) {
               keyBytes = key.getBytes("");
               int nxt = phase + 95;
               offset = nxt % 128;
            }

            byte[] bytes = (byte[]) keyBytes;
            char[] working = (dataKey != null) ? dataKey.toCharArray() : null;

            char[] table = charTable;
            int shift = mask;

            // Adds delta to each key byte, read from the end, to index the table; bytes {2, 5}
            // with delta 127 read table[132] then table[129], each minus the mask. Bytes are
            // signed, so values above 127 turn negative first.
            if (useReverse) {
               int n = bytes.length;
               char[] reversed = new char[n];
               for (int i = 0; i < n; i++) {
                  reversed[i] = (char) (table[bytes[n - 1 - i] + delta] - shift);
               }
               return new String(reversed);
            }

            // The char path subtracts delta instead, and advances phase once per call, not per
            // char.
            if (useSwap) {
               int nxt = offset + 125;
               phase = nxt % 128;

               int n = working.length;
               char[] reversed = new char[n];
               for (int i = 0; i < n; i++) {
                  reversed[i] = (char) (table[working[n - 1 - i] - delta] - shift);
               }
               return new String(reversed);
            }

            // The code path also reads backwards and subtracts delta, updating phase for every
            // element.
            int n = codes.length;
            char[] z = new char[n];
            for (int i = 0; i < n; i++) {
               z[i] = (char) (table[codes[n - 1 - i] - delta] - shift);

               int nxt = offset + 15;
               phase = nxt % 128;
            }
            return new String(z);
         } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
         }
      }

      /**
       * Same unchecked rethrow as above: the original Throwable escapes without being wrapped.
       */
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}
