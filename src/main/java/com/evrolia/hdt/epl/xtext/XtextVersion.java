/*
 * Lists Xtext releases in ascending declaration order, so compareTo ranks versions, e.g. Xtext2_13
 * before Xtext2_27.
 */
package com.evrolia.hdt.epl.xtext;

/**
 * <p>
 * This class aims to track the progression of the Xtext version within the product.
 * </p>
 * 
 * <p>
 * The major reason for tracking that information in code is to have an automated way of checking whether we plan to
 * customize a class during a version different from what we use. This will allow for easy checking on whether this is
 * still required.
 * </p>
 *
 */
public enum XtextVersion {

    /**
     * Default for since and fixedIn; it sorts before every real version.
     */
    Unknown

    , Xtext2_13
    , Xtext2_14
    , Xtext2_15
    , Xtext2_16
    , Xtext2_17
    , Xtext2_18
    , Xtext2_19
    , Xtext2_20
    , Xtext2_21
    , Xtext2_22
    , Xtext2_23
    , Xtext2_24
    , Xtext2_25
    , Xtext2_26
    , Xtext2_27
}
