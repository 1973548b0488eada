package com.talromex.vplus.collect.core.util;

/**
 * Stand-in for the platform's service status codes.
 */
public enum StatusCode {
    SHUTDOWN
}
