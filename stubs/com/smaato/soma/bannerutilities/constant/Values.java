// Stand-in for the Smaato ad SDK banner constants; only its class literal is used.
package com.smaato.soma.bannerutilities.constant;

public class Values {
}
