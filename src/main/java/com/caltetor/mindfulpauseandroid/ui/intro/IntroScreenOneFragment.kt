/*
 * Shows the first onboarding page, a static layout with no logic.
 */
package com.caltetor.mindfulpauseandroid.ui.intro

import androidx.fragment.app.Fragment

import com.caltetor.mindfulpauseandroid.R

class IntroScreenOneFragment: Fragment(R.layout.fragment_intro_screen_one)
