package com.drametix.token;

/**
 * This enum defines two options for timestamp search.
 * Use CREATION_DATE if search should be based on token creation date,
 * or use LAST_ACCESS_DATE if search should be based on token last-access date.
 */
public enum SearchCriteria {
    CREATION_DATE, LAST_ACCESS_DATE;
}
