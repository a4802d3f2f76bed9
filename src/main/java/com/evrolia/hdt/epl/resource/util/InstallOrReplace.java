package com.evrolia.hdt.epl.resource.util;

/**
 * What the internal method has to do. Install or replace the adapter.
 */
enum InstallOrReplace {
    INSTALL, REPLACE, BOTH;
}
