package com.soltebex.util;

/**
 * Where CappingManager keeps each placement's count and period start, as strings keyed by the
 * placement id.
 */
public interface CappingStorage {

    void setCurrentCapping(String uuid, String capping);

    void setCurrentCappingLast(String uuid, String capping);

    String getCurrentCapping(String uuid);

    String getCurrentCappingLast(String uuid);
}
