package com.elnora.fslp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.elnora.fslp.data.Store

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Store is initialised before setContent, so nothing composed inside FslpApp can run ahead
        // of it.
        Store.init(this)
        setContent { FslpApp() }
    }
}
