/*
 * Defines the storage of capping state: one count and one period start per placement, both kept as
 * strings.
 */
package com.soltebex.util;

/**
 * Where CappingManager keeps each placement's count and period start, as strings keyed by the
 * placement id.
 */
public interface CappingStorage {

    void setCurrentCapping(String placementId, String capping);

    /**
     * Stores the period start in milliseconds since the epoch, as a decimal string.
     */
    void setCurrentCappingLast(String placementId, String capping);

    String getCurrentCapping(String placementId);

    String getCurrentCappingLast(String placementId);
}
