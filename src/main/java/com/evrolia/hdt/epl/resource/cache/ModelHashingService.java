package com.evrolia.hdt.epl.resource.cache;

public interface ModelHashingService {

	/**
	 * An identifier used as part of the storage key for the cache.
	 */
	String getStorageFormatKey();

	/**
	 * An identifier used as part of the storage key for the cache.
	 */
	String getStorageFormat();

}
