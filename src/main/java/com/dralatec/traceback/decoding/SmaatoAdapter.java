/*
 * An adapter that passes its tag and agent up to Adapter and adds nothing more.
 */
package com.dralatec.traceback.decoding;

import com.dralatec.traceback.IAgent;

public final class SmaatoAdapter extends Adapter {

   public SmaatoAdapter(String tag, IAgent agent) {
      super(tag, agent);
   }
}
