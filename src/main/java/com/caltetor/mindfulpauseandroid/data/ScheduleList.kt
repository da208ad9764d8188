package com.caltetor.mindfulpauseandroid.data

import android.content.Context
import com.google.gson.GsonBuilder

class ScheduleList(context: Context)
{
    var schedules: MutableList<Schedule> = mutableListOf<Schedule>()
    /**
     * Merged intervals, in minutes of the week, rebuilt by setIntervalsFromSchedules and saved
     * along with schedules.
     */
    var intervals: MutableList<Pair<Int,Int>> = mutableListOf<Pair<Int,Int>>()
    private val storageLocation: String = "quietfern.mindfulpause.schedulestorage"

    fun addSchedule(scheduleType: Int)
    {
        // The newest schedule is kept at the front.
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
        // joinIntervals needs at least one interval; with none, its while loop never sets flag.
        if (intervals.size > 0) {
            intervals = joinIntervals()
        }
    }


    // Merges overlapping intervals and drops gaps shorter than 5 minutes
    private fun joinIntervals(): MutableList<Pair<Int, Int>>
    {
        var intervals2 : MutableList<Pair<Int, Int>> = mutableListOf()
        // Each interval becomes +1 at its start and -1 at its end. Sorting and a running sum,
        // keeping only counts 0 and 1, leave the points where coverage begins (1) or ends (0).
        // E.g. (0,100),(50,200),(203,300) give counts 1,2,1,0,1,0 and keep
        // (1,0),(1,100),(0,200),(1,203),(0,300).
        val intervals1 = intervals.flatMap { listOf(Pair(1, it.first), Pair(-1, it.second)) }.sortedBy { it.second }.toMutableList()
        (1 until intervals1.size).forEach{
            intervals1[it] = Pair(intervals1[it - 1].first + intervals1[it].first, intervals1[it].second) }
        intervals1.removeIf { it.first!=0 && it.first!=1 }

        var flag = false
        while (!flag)
        {
            for (it in 1 until intervals1.size) {
                // A repeated count, like the second 1 at 100, is redundant, so it is dropped and
                // the list rescanned. An end followed by a start within 5 minutes is removed, so
                // the example ends as (0,300).
                if(intervals1[it - 1].first == intervals1[it].first) {
                    intervals1.removeAt(it)
                    break }
                if((intervals1[it - 1].first == 0 && intervals1[it].first == 1) && (intervals1[it].second - intervals1[it - 1].second < 5)) {
                    intervals1.removeAt(it - 1)
                    intervals1.removeAt(it - 1)
                    break }
                if(it == intervals1.size - 1) flag = true
            }
        }
        (1 until intervals1.size).forEach{
            if(intervals1[it - 1].first == 1 && intervals1[it].first == 0) intervals2.add(Pair(intervals1[it - 1].second, intervals1[it].second))
        }
        return intervals2
    }


    class Schedule(
        val scheduleType: Int
    )
    {
        var active: Boolean = true
        var expanded: Boolean = true
        var days: MutableList<Boolean> = mutableListOf<Boolean>(true,true,true,true,true,true,true)

        var intervals: MutableList<Pair<Int,Int>> = mutableListOf<Pair<Int,Int>>()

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
                        if (startTime>endTime)
                        {
                            // Wraps past midnight into the next day: start 1320 and end 120 on day
                            // 0 give (1320,1560).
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
