/*
 * Table that maps OkHttp Protocol ordinals to case numbers: QUIC 1, HTTP_1_0 2, H2_PRIOR_KNOWLEDGE
 * 3 and HTTP_2 4, with every other protocol left at 0.
 */
package com.android.tcplugins.FileSystem;

class ProtocolSwitchMap {
	static final int[] $SwitchMap$okhttp3$Protocol
	= new int[okhttp3.Protocol.values().length];

	static {
		// Each entry is wrapped on its own, so if the Protocol enum lacks that constant only that
		// entry is skipped.
		try { $SwitchMap$okhttp3$Protocol[okhttp3.Protocol.QUIC.ordinal()] = 1; } catch (NoSuchFieldError ex) { }
		try { $SwitchMap$okhttp3$Protocol[okhttp3.Protocol.HTTP_1_0.ordinal()] = 2; } catch (NoSuchFieldError ex) { }
		try { $SwitchMap$okhttp3$Protocol[okhttp3.Protocol.H2_PRIOR_KNOWLEDGE.ordinal()] = 3; } catch (NoSuchFieldError ex) { }
		try { $SwitchMap$okhttp3$Protocol[okhttp3.Protocol.HTTP_2.ordinal()] = 4; } catch (NoSuchFieldError ex) { }
	}
}
