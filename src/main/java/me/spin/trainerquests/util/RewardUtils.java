/*
 * Has no members beyond a private constructor, so it can't be instantiated.
 */
package me.spin.trainerquests.util;

public final class RewardUtils {
    private RewardUtils() { }
}
