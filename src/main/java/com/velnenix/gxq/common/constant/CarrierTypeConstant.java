/*
 * Holds two string constants naming carrier types, each equal to its own field name.
 */
package com.velnenix.gxq.common.constant;

public class CarrierTypeConstant {
    public static final String SIM_CA = "SIM_CA";
    public static final String MCTK_CA = "MCTK_CA";
}
