/*
 * Starts Tan1Activity on create without finishing, so it stays beneath it; the splash opens this
 * screen.
 */
package com.camera.effects.beauty.a

import android.app.Activity
import android.content.Intent
import android.os.Bundle

class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Nothing else opens the subscription screen.
        startActivity(Intent(this, Tan1Activity::class.java))
    }
}
