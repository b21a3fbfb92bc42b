/*
 * Each implementation describes one ad SDK: getTargetClass gives that SDK's own class, and
 * createAdapter builds an Adapter bound to the agent passed in.
 */
package com.dralatec.traceback.decoding;

import com.dralatec.traceback.IAgent;

/**
 * An ad SDK that the traceback service can work with: its name, its SDK class, its credentials,
 * its adapter and its tag.
 */
public interface Provider {

   String getName();

   Class getTargetClass();

   Credentials getCredentials();

   Adapter createAdapter(IAgent agent);

   String getTag();
}
