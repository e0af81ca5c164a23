package com.soltebex.util;

/**
 * Header-bidding stack handed to a bidding listener.
 */
public class MNGStackHB {
}
