/*
 * Turns weekly schedules into merged minute-of-week intervals and stores both lists as one JSON
 * string in private preferences. Each Schedule expands its enabled days into start and end pairs
 * counted in minutes from the start of day 0. setIntervalsFromSchedules collects the pairs from
 * every schedule and merges them through joinIntervals. It should run before save so that the
 * stored intervals match the schedules. load replaces both lists.
 */
package com.caltetor.mindfulpauseandroid.data

import android.content.Context
import com.google.gson.GsonBuilder

class ScheduleList(context: Context)
{
    var schedules: MutableList<Schedule> = mutableListOf<Schedule>()
    var intervals: MutableList<Pair<Int,Int>> = mutableListOf<Pair<Int,Int>>()
    private val storageLocation: String = "quietfern.mindfulpause.schedulestorage"

    fun addSchedule(scheduleType: Int)
    {
        // New schedules go to the front of the list.
        schedules.add(0,Schedule(scheduleType))
    }

    fun save(context: Context)
    {
        val gson = GsonBuilder().create()
        val json = gson.toJson(this)
        context.getSharedPreferences(storageLocation, Context.MODE_PRIVATE)
            .edit().putString(storageLocation, json).apply()
    }

    fun load(context: Context)
    {
        val sharedPreferences = context.getSharedPreferences(
            storageLocation,
            Context.MODE_PRIVATE
        )
        val gson = GsonBuilder().create()
        val loadedList = gson.fromJson(sharedPreferences.getString(
            storageLocation,
            "{\"intervals\":[],\"schedules\":[],\"storageLocation\":\"quietfern.mindfulpause.schedulestorage\"}"
        ),
            ScheduleList::class.java
        )
        schedules = loadedList.schedules
        intervals = loadedList.intervals
    }

    fun setIntervalsFromSchedules()
    {
        intervals.clear()
        for (schedule in schedules)
        {
            schedule.setIntervals()
            intervals.addAll(schedule.intervals)
        }
        // joinIntervals needs at least one interval; with none, its while loop never sets done.
        if (intervals.size > 0) {
            intervals = joinIntervals()
        }
    }


    // Merges overlapping intervals and drops gaps shorter than 5 minutes
    private fun joinIntervals(): MutableList<Pair<Int, Int>>
    {
        var joinedIntervals : MutableList<Pair<Int, Int>> = mutableListOf()
        // Each start becomes +1 and each end -1, sorted by minute; the running sum below gives how
        // many intervals cover the time after each boundary, e.g. (0,60),(30,90) gives counts
        // 1,2,1,0 at minutes 0,30,60,90.
        val boundaries = intervals.flatMap { listOf(Pair(1, it.first), Pair(-1, it.second)) }.sortedBy { it.second }.toMutableList()
        (1 until boundaries.size).forEach{
            boundaries[it] = Pair(boundaries[it - 1].first + boundaries[it].first, boundaries[it].second) }
        // Keeps only the boundaries where coverage is one or zero, so (0,60),(30,90) leaves 1@0,
        // 1@60, 0@90.
        boundaries.removeIf { it.first!=0 && it.first!=1 }

        // Repeats until a full pass removes nothing: of two equal neighbouring counts the later
        // one goes, and a 0 followed by a 1 less than 5 minutes later is removed as a pair, e.g.
        // (0,60),(62,90) gives 1@0,0@60,1@62,0@90, which becomes 1@0,0@90.
        var done = false
        while (!done)
        {
            for (i in 1 until boundaries.size) {
                if(boundaries[i - 1].first == boundaries[i].first) {
                    boundaries.removeAt(i)
                    break }
                if((boundaries[i - 1].first == 0 && boundaries[i].first == 1) && (boundaries[i].second - boundaries[i - 1].second < 5)) {
                    boundaries.removeAt(i - 1)
                    boundaries.removeAt(i - 1)
                    break }
                if(i == boundaries.size - 1) done = true
            }
        }
        (1 until boundaries.size).forEach{
            // Each 1 followed by a 0 becomes one merged interval, such as (0,90) in both examples
            // above.
            if(boundaries[it - 1].first == 1 && boundaries[it].first == 0) joinedIntervals.add(Pair(boundaries[it - 1].second, boundaries[it].second))
        }
        return joinedIntervals
    }


    class Schedule(
        val scheduleType: Int
    )
    {
        var active: Boolean = true
        var expanded: Boolean = true
        /**
         * Seven flags; day i shifts that day's times by i*1440 minutes.
         */
        var days: MutableList<Boolean> = mutableListOf<Boolean>(true,true,true,true,true,true,true)

        var intervals: MutableList<Pair<Int,Int>> = mutableListOf<Pair<Int,Int>>()

        /**
         * Minutes after midnight; getHour and getMinute split this value.
         */
        var startTime: Int = 0

        var endTime: Int = 0

        fun getHour(time: Int): Int
        {
            return time/60
        }

        fun getMinute(time: Int): Int
        {
            return time.mod(60)
        }

        fun setIntervals()
        {
            intervals = mutableListOf<Pair<Int,Int>>()
            // Type 0 covers whole days and overwrites any stored times.
            if (scheduleType == 0)
            {
                startTime = 0
                endTime = 24*60
            }
            if (active && days.size>0){
                for (i in days.indices)
                {
                    if (days[i])
                    {
                        // A start after the end runs past midnight, so the end moves to the next
                        // day: start 1320 and end 420 on day 6 give (9960, 10500), past the week's
                        // 10080 minutes.
                        if (startTime>endTime)
                        {
                            intervals.add(Pair(startTime+i*60*24,endTime+(i+1)*60*24))
                        }
                        else
                        {
                            intervals.add(Pair(startTime+i*60*24,endTime+i*60*24))
                        }
                    }
                }
            }
        }
    }


}
