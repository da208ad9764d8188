/*
 * Provides the two argument-free navigation actions from the home screen, to blocked apps and to
 * settings, for a NavController.
 */
package com.caltetor.mindfulpauseandroid.ui.home;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.caltetor.mindfulpauseandroid.R;

public class HomeFragmentDirections {
  private HomeFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionHomeFragmentToBlockedAppsFragment() {
    return new ActionOnlyNavDirections(R.id.action_homeFragment_to_blockedAppsFragment);
  }

  /**
   * The action carries no arguments, so the settings screen receives an empty bundle.
   */
  @NonNull
  public static NavDirections actionHomeFragmentToSettingsFragment() {
    return new ActionOnlyNavDirections(R.id.action_homeFragment_to_settingsFragment);
  }
}
