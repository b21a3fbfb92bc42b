/*
 * Keeps the tag and the agent that every adapter subclass is built with; nothing else is held
 * here.
 */
package com.dralatec.traceback.decoding;

import com.dralatec.traceback.IAgent;

/**
 * The common type of the providers' adapters: a tag and the agent it works for.
 */
public abstract class Adapter {

   protected final String tag;
   protected final IAgent agent;

   protected Adapter(String tag, IAgent agent) {
      this.tag = tag;
      this.agent = agent;
   }
}
