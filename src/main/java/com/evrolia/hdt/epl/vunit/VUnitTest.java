/*
 * Abstract description of one test as read from JSON: a required name with optional attributes and
 * location. It is created either with both parts or, through create(String), with neither.
 */
package com.evrolia.hdt.epl.vunit;

import org.jspecify.nullness.Nullable;

/**
 * "attributes": {
 * "att": "noshuffle"
 * },
 * "location": {
 * … },
 * "name": "sort_list_noshuffle_tc"
 */
public abstract class VUnitTest {

    public static VUnitTest create(Attributes attributes, Location location, String name) {
        return new Record_VUnitTest(attributes, location, name);
    }

    public static VUnitTest create(String name) {
        return new Record_VUnitTest(null, null, name);
    }

    public abstract @Nullable Attributes attributes();

    public abstract @Nullable Location location();

    public abstract String name();

}
