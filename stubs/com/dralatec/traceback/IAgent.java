// Stand-in for the Dralatec traceback SDK's agent type; the project calls none of its members.
package com.dralatec.traceback;

public interface IAgent {
}
