/*
 * Declares an empty interface with no methods or constants.
 */
package com.dranelix.LaguSenoritaMp3Offline;

public interface CacheController {
}
