/*
 * Offers factories for the three navigation actions out of the blocked-apps screen: to adding
 * apps, to settings and to home. Each returns a new argument-free NavDirections for a
 * NavController.
 */
package com.caltetor.mindfulpauseandroid.ui.apps;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.caltetor.mindfulpauseandroid.R;

public class BlockedAppsFragmentDirections {
  private BlockedAppsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionBlockedAppsFragmentToAddBlockedAppsFragment() {
    // The action id must be one the NavController can resolve from its current destination, or
    // navigate throws.
    return new ActionOnlyNavDirections(R.id.action_blockedAppsFragment_to_addBlockedAppsFragment);
  }

  @NonNull
  public static NavDirections actionBlockedAppsFragmentToSettingsFragment() {
    return new ActionOnlyNavDirections(R.id.action_blockedAppsFragment_to_settingsFragment);
  }

  @NonNull
  public static NavDirections actionBlockedAppsFragmentToHomeFragment() {
    return new ActionOnlyNavDirections(R.id.action_blockedAppsFragment_to_homeFragment);
  }
}
