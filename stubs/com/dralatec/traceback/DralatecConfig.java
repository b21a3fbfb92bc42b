// Stand-in for the Dralatec traceback SDK's configuration: keeps what the builder is given.
package com.dralatec.traceback;

public class DralatecConfig {
	final boolean testMode;
	final boolean collectAdvertisingId;
	final String userId;

	DralatecConfig(Builder builder) {
		testMode = builder.testMode;
		collectAdvertisingId = builder.collectAdvertisingId;
		userId = builder.userId;
	}

	@Override
	public String toString() {
		return "testMode=" + testMode + " collectAdvertisingId=" + collectAdvertisingId + " userId=" + userId;
	}

	public static class Builder {
		private boolean testMode;
		private boolean collectAdvertisingId;
		private String userId;

		public Builder setTestMode(boolean testMode) {
			this.testMode = testMode;
			return this;
		}

		public Builder setCollectAdvertisingId(boolean collectAdvertisingId) {
			this.collectAdvertisingId = collectAdvertisingId;
			return this;
		}

		public Builder setUserId(String userId) {
			this.userId = userId;
			return this;
		}

		public DralatecConfig build() {
			return new DralatecConfig(this);
		}
	}
}
