/*
 * Two values that tell the kinds of native ad apart.
 */
package com.soltebex.util;

/**
 * What a native ad promotes: an app to install, or content.
 */
public enum MNGDisplayType {
    MNGDisplayTypeAppInstall, MNGDisplayTypeContent
}
