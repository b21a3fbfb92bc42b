/*
 * Supplies a display name, a target SDK class, a credential pair, an adapter and a tag through the
 * Provider interface, rebuilding each string at call time with the private decode routine from a
 * static char table and a four-int descriptor. Every public method also advances two shared static
 * ints, counter and cursor, by adding a constant and reducing modulo 128. The values they hold
 * therefore depend on the order and number of earlier calls. decode updates the same fields, and
 * each result is interned so equal strings share one instance.
 */
package com.dralatec.traceback.decoding;

import com.dralatec.traceback.IAgent;

import io.presage.Presage;

public final class PresageProvider implements Provider {

   /**
    * Every write to these two ints takes a sum modulo 128, so after their first update they stay
    * in 0..127; for example cursor 1 plus 27 gives 28.
    */
   private static int counter = 0;
   private static int cursor = 0b1;
   /**
    * decode copies slices out of this table, so an offset plus a length past its size makes
    * arraycopy throw.
    */
   private static char[] charTable = new char[0];

   @Override
   public final String getName() {
      // With cursor at its initial 1 the sum is 28, so counter becomes 28 and bl is false; both
      // branches make the same decode call, so the parity does not change the result.
      int nxt = cursor + 27;
      counter = nxt % 128;
      boolean bl = nxt % 2 != 0;
      String result;
      if (bl) {
         result = decode(false, new int[]{}, "");
      } else {
         result = decode(false, new int[]{}, "");
      }
      String name = result.intern();

      nxt = cursor + 75;
      counter = nxt % 128;
      int residual = nxt % 2;
      return name;
   }

   @Override
   public final Class getTargetClass() {
      int nxt = cursor + 89;
      counter = nxt % 128;
      int flag = nxt % 2;

      Class<Presage> out = Presage.class;
      nxt = cursor + 113;
      counter = nxt % 128;
      boolean odd = nxt % 2 != 0;

      if (odd) {
         int trap = 18 / 0;
      }
      return out;
   }

   @Override
   public final Credentials getCredentials() {
      // The two credential parts are decoded one after the other, and each decode call can rewrite
      // the shared counters before the next.
      Credentials creds = new Credentials(
         decode(false, new int[]{}, "").intern(),
         decode(false, new int[]{}, "").intern()
      );

      int tick = cursor + 55;
      counter = tick % 128;
      int mod = tick % 2;

      return creds;
   }

   @Override
   public final Adapter createAdapter(IAgent agent) {
      // The adapter gets the decoded tag plus the caller's agent; the counter update here reads
      // counter and writes cursor, the reverse of getName.
      String tag = decode(false, new int[]{}, "").intern();
      Adapter adapter = new PresageAdapter(tag, agent);

      int tick = counter + 109;
      cursor = tick % 128;
      if (tick % 2 == 0) {
         int trap = 51 / 0;
      }
      return adapter;
   }

   @Override
   public final String getTag() {
      int tick = counter + 87;
      cursor = tick % 128;
      int parity = tick % 2;

      String out = decode(false, new int[]{}, "").intern();

      tick = counter + 17;
      cursor = tick % 128;
      int final1 = tick % 2;
      return out;
   }

   // data holds: start offset in the char table, length, subtracted shift, rotation amount
   private static String decode(boolean flag, int[] data, String tail) {
      // Any Throwable from decoding, including checked ones, is rethrown unchanged through
      // sneakyThrow, so callers see the original type without a throws clause.
      try {
         Object passKey = tail;
         if (tail != null) {
            int tick = cursor + 67;
            counter = tick % 128;
            int parity = tick % 2;
            passKey = tail.getBytes("");
         }
         // A null tail leaves key null, and the carry step below is then skipped.
         byte[] key = (byte[]) passKey;

         int offsetIndex = data[0];
         int length = data[1];
         int shiftWindow = data[2];
         int chunk = data[3];

         // Copies length chars starting at offsetIndex; for example descriptor {4, 3, 0, 0} takes
         // table positions 4, 5 and 6.
         char[] slice = new char[length];
         System.arraycopy(charTable, offsetIndex, slice, 0, length);

         char[] combined = new char[slice.length];
         if (key != null) {
            char carry = 0;
            // Each output char is the source char doubled, plus one where the key byte equals 1,
            // minus the previous output char; slice {5, 7} with key {1, 0} gives 11, then 14 - 11
            // = 3. The key must be at least as long as the slice.
            for (int i = 0; i < slice.length; i++) {
               if (key[i] == 1) {
                  combined[i] = (char) ((slice[i] << 1) + 1 - carry);
               } else {
                  combined[i] = (char) ((slice[i] << 1) - carry);
               }
               carry = combined[i];
            }
         } else {
            combined = slice;
         }

         char[] iter = new char[length];
         // Rotates left by chunk, moving the first chunk chars to the end: with length 5 and chunk
         // 2, ABCDE becomes CDEAB. chunk must not exceed length.
         if (chunk > 0) {
            System.arraycopy(combined, 0, iter, 0, length);
            int start = length - chunk;
            System.arraycopy(iter, 0, combined, start, chunk);
            System.arraycopy(iter, chunk, combined, 0, start);
         }

         // Reversal runs after rotation, and the two steps do not commute.
         if (flag) {
            final char[] reversed = new char[length];
            for (int i = 0; i < length; i++) {
               reversed[i] = combined[combined.length - i - 1];
            }
            combined = reversed;
         }

         // Subtracts the third descriptor value from every char, wrapping modulo 65536; 'd' (100)
         // minus 3 gives 'a' (97).
         if (shiftWindow > 0) {
            for (int i = 0; i < combined.length; i++) {
               int xyz = counter + 57;
               cursor = xyz % 128;
               combined[i] -= data[2];
            }
         }

         return new String(combined);
      } catch (Throwable throwable) {
         throw sneakyThrow(throwable);
      }
   }

   /**
    * The cast to the inferred unchecked type lets a checked exception leave a method that declares
    * none; the return type exists only so callers can write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
      throw (T) throwable;
   }
}
