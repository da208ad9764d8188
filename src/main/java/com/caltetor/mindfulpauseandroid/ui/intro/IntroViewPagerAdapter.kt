/*
 * Feeds a fragment pager from a list that addFragment fills; the count and the items read that
 * list directly, so pages must be added before the pager asks for them.
 */
package com.caltetor.mindfulpauseandroid.ui.intro

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Holds the intro pages in the order they are added.
 */
class IntroViewPagerAdapter(fm: FragmentManager) :
    FragmentPagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val fragments = mutableListOf<Fragment>()

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }

    override fun getCount() = fragments.size

    override fun getItem(position: Int) = fragments[position]
}
