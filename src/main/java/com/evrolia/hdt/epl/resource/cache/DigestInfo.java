package com.evrolia.hdt.epl.resource.cache;

import java.math.BigInteger;
import java.util.Objects;

/**
 * The info for the digest which characterizes a cache entry: the digest of the
 * original content and the size of that content.
 */
public final class DigestInfo {

	private final BigInteger digest;

	private final long origContentSize;

	public DigestInfo(BigInteger digest, long origContentSize) {
		this.digest = Objects.requireNonNull(digest);
		this.origContentSize = origContentSize;
	}

	public BigInteger getDigest() {
		return digest;
	}

	public long getOrigContentSize() {
		return origContentSize;
	}
}
