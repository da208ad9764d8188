/*
 * Provides the two argument-free navigation actions from the settings screen, to blocked apps or
 * to home, for a NavController.
 */
package com.caltetor.mindfulpauseandroid.ui.settings;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.caltetor.mindfulpauseandroid.R;

public class SettingsFragmentDirections {
  private SettingsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionSettingsFragmentToBlockedAppsFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_blockedAppsFragment);
  }

  /**
   * Each call builds a new object, and nothing is cached or shared.
   */
  @NonNull
  public static NavDirections actionSettingsFragmentToHomeFragment() {
    return new ActionOnlyNavDirections(R.id.action_settingsFragment_to_homeFragment);
  }
}
