// Stand-in for the Ogury (Presage) ad SDK; only its class literal is used.
package io.presage;

public class Presage {
}
