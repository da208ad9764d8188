/*
 * Builds the one argument-free navigation action from the add-blocked-apps screen to the
 * blocked-apps list, for use with a NavController.
 */
package com.caltetor.mindfulpauseandroid.ui.apps;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.caltetor.mindfulpauseandroid.R;

public class AddBlockedAppsFragmentDirections {
  /**
   * A private constructor leaves only the static factory for use.
   */
  private AddBlockedAppsFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionAddBlockedAppsFragmentToBlockedAppsFragment() {
    return new ActionOnlyNavDirections(R.id.action_addBlockedAppsFragment_to_blockedAppsFragment);
  }
}
