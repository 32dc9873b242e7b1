package com.mivotor.hiddenobjects.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.view.click.SafeClickListener
import app.view.click.ViewClickAction

/**
 * Runs [onClick] on a click; clicks that follow the previous one within a second are ignored.
 */
fun View.click(onClick: (View) -> Unit) = setOnClickListener(SafeClickListener(onSafeClick = ViewClickAction(onClick)))

/**
 * Inflates [layout] with this group's layout params, without attaching it.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)

/**
 * Runs [onSafeClick] on a click; clicks that follow the previous one within a second are ignored.
 */
fun View.setSafeOnClickListener(onSafeClick: (View) -> Unit) = setOnClickListener(SafeClickListener(onSafeClick = onSafeClick))

/**
 * Hands each value of each of [liveData] to [action] while this owner is active.
 */
fun <T> LifecycleOwner.observe(liveData: List<LiveData<out T>>, action: (T) -> Unit) =
    liveData.forEach { it.observe(this, Observer<T> { value -> action(value) }) }

/**
 * The activity-scoped view model of type [T].
 */
inline fun <reified T : ViewModel> AppCompatActivity.findViewModel(viewModelFactory: ViewModelProvider.Factory): T =
    ViewModelProvider(this, viewModelFactory).get(T::class.java)
