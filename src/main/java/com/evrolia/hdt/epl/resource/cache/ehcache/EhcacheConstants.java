/*
 * Names and sizes shared by the cache setup: the storage directory and cache names, keys of the
 * settings cache, heap entry counts, the default disk quota in MB and a compression level.
 */
package com.evrolia.hdt.epl.resource.cache.ehcache;

/**
 * Constants to be used in EHCache configuration
 */
public interface EhcacheConstants {
	final String CACHE_LOCATION_NAME = "evroliaBuildCache";

	final String SETTINGS_CACHE_NAME = "settingsCache";
	final String EMF_NODE_CACHE_NAME = "emfNodeCache";

	final String SETTING_KEY_DISK_QUOTA_MB = "diskQuotaMB";
	final String SETTING_KEY_VERILOG_STORAGE_FORMAT = "verilogStorageFormat";
	final String SETTING_KEY_VHDL_STORAGE_FORMAT = "vhdlStorageFormat";

	final int SETTINGS_HEAP_ENTRIES = 4;
	final int EMF_NODE_HEAP_ENTRIES = 10;

	final int DEFAULT_DISK_QUOTA_MB = 512;
	final int DEFAULT_COMPRESSION_LEVEL = 3;
}
