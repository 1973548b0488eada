package com.talromex.vplus.collect.core.constant;

/**
 * Stand-in for the platform's module names.
 */
public enum VplusModuleName {
    FEATURE_EXTRACE
}
