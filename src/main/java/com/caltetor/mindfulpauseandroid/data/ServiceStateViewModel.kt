/*
 * Holds a mode number and a time string as one LiveData pair; each setter replaces one half and
 * keeps the other.
 */
package com.caltetor.mindfulpauseandroid.data

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ServiceStateViewModel: ViewModel()
{
    val state = MutableLiveData<Pair<Int,String>>(Pair(0,""))

    fun selectMode(mode:Int)
    {
        state.value = Pair(mode, state.value!!.second)
    }

    fun selectTime(time:String)
    {
        state.value = Pair(state.value!!.first, time)
    }
}
