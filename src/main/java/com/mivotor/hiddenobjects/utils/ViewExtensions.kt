package com.mivotor.hiddenobjects.utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import app.view.click.SafeClickListener
import app.view.click.ViewClickAction

/**
 * Runs [onClick] on a click; clicks that follow the previous one within a second are ignored.
 */
fun View.click(onClick: (View) -> Unit) = setOnClickListener(SafeClickListener(onSafeCLick = ViewClickAction(onClick)))

/**
 * Inflates [layout] with this group's layout params, without attaching it.
 */
fun ViewGroup.inflate(@LayoutRes layout: Int): View = LayoutInflater.from(context).inflate(layout, this, false)
