/*
 * Enumerates three price types: unknown, payable and free.
 */
package com.soltebex.util;

public enum MNGPriceType
{
    MNGPriceTypeUnknown, MNGPriceTypePayable,MNGPriceTypeFree
}
