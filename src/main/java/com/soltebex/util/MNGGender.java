/*
 * Three gender values, including an unknown option.
 */
package com.soltebex.util;

public enum MNGGender {
    MNGGenderUnknown,
    MNGGenderMale,
    MNGGenderFemale
}
