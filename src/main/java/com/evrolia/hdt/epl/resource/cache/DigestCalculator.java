/*
 * Supplies a hash digest together with the complete content as a string.
 */
package com.evrolia.hdt.epl.resource.cache;

import com.google.common.hash.HashCode;

public interface DigestCalculator {

	HashCode getDigest();

	String getCompleteContent();

}
