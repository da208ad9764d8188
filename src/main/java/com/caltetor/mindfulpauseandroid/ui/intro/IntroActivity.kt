/*
 * Hosts the onboarding flow: three intro fragments are added to a pager adapter, the pager shows
 * them as swipeable pages, and the tab layout tracks the pager to act as the page indicator.
 */
package com.caltetor.mindfulpauseandroid.ui.intro

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.caltetor.mindfulpauseandroid.R

class IntroActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)

        val viewPager = findViewById<ViewPager>(R.id.viewPagerOnBoarding)

        val adapter = IntroViewPagerAdapter(supportFragmentManager)
        adapter.addFragment(IntroScreenOneFragment())
        adapter.addFragment(IntroScreenTwoFragment())
        adapter.addFragment(IntroScreenThreeFragment())

        viewPager.adapter = adapter

        val tabLayout = findViewById<TabLayout>(R.id.tabLayoutIndicator)
        // Builds one tab per page of the pager's adapter and keeps the selected tab and the
        // current page in sync.
        tabLayout.setupWithViewPager(viewPager)

    }
}
