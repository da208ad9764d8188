package com.caltetor.mindfulpauseandroid.ui.settings

import androidx.fragment.app.Fragment

import com.caltetor.mindfulpauseandroid.R

/**
 * Second settings tab, a static page inflated from its layout id.
 */
class TimeSettingsFragment : Fragment(R.layout.fragment_time_settings)
