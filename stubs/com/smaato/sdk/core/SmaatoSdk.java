// Stand-in for the Smaato ad SDK; only its class literal is used.
package com.smaato.sdk.core;

public class SmaatoSdk {
}
