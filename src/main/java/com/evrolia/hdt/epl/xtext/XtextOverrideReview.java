/*
 * Declares an annotation that records why a method or constructor overrides Xtext code, what kind
 * of change it is, where the upstream submission stands, and which Xtext versions bound the
 * override. Because its retention is SOURCE, the compiler drops these marks and they never reach
 * class files. They serve only readers of the source and of the generated docs, which include them
 * because the annotation is Documented. The elements reason, nature, lastVerifiedFor and upstream
 * must be given, while since and fixedIn default to XtextVersion.Unknown. Both version elements
 * use the XtextVersion enum, so they can be compared by declaration order.
 */
package com.evrolia.hdt.epl.xtext;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An annotation to flag specific methods or constructors for a later review. The review is mainly intended to ask
 * whether the upstream situation has changed enough so that we may be able to stop overriding classes, fields or
 * methods.
 */
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface XtextOverrideReview {

    /**
     * Reason for overriding the method
     */
    String reason();

    /**
     * Nature for overriding the method
     */
    Nature[] nature();

    /**
     * The last Xtext version for which this override was verified. We would like to re-check overriding if the Xtext
     * version changes.
     */
    XtextVersion lastVerifiedFor();

    /**
     * Since when this customization should be in place
     */
    XtextVersion since() default XtextVersion.Unknown;

    /**
     * Since when this code is not needed any more
     */
    XtextVersion fixedIn() default XtextVersion.Unknown;

    /**
     * Status of the upstream submission
     */
    Upstream upstream();

    /**
     * Constants may be combined in the nature array, for example BUGFIX with API, and nothing here
     * forces the array to hold at least one entry.
     */
    public enum Nature {
        /**
         * Handling of deprecated upstream API
         */
        DEPRECATION_HANDLING,
        /**
         * Functional bugfix
         */
        BUGFIX,
        /**
         * API
         */
        API,
        /**
         * Functionality adaptation
         */
        SEMANTIC_CHANGE,
        /**
         * Not needed right now but required in the further future
         */
        REMINDER
    }

    /**
     * These values are not completely orthogonal.
     */
    public enum Upstream {
        /**
         * The upstream supports another approach than what we did. Also for backwards compatibility.
         */
        DONT_UPSTREAM,
        /**
         * We may want to consider upstreaming. We haven't submitted yet
         */
        CANDIDATE,
        /**
         * We made a pull request but they rejected it
         */
        REJECTED,
        /**
         * We made a pull request which still needs to be merged
         */
        SUBMITTED,
        /**
         * We made a pull request and it's been merged. When the merge will make it in a release we don't know.
         */
        MERGED
    }

}
