/*
 * Shows a splash screen: on creation it passes BaseUtil a list of keys, makes the status bar
 * transparent and sets the layout, then posts toMain to the main thread, which opens MainActivity
 * and finishes this screen three seconds later.
 */
package com.camera.effects.beauty.a

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.ThreadUtils
import com.camera.effects.beauty.R
import com.camera.effects.beauty.u.BaseUtil

class SPACtivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        BaseUtil.init(
            this,
            listOf("1m", "7d", "3m", "4w", "6m", "6m_1", "6m_2")
        )

        BarUtils.transparentStatusBar(this)
        setContentView(R.layout.activity_sp)

        // Posting the toMain field rather than a new lambda lets onDestroy remove this exact
        // Runnable.
        ThreadUtils.getMainHandler().postDelayed(toMain, 3000)
    }

    private val toMain = Runnable {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    // Leaving the splash before the delay ends cancels the pending start of MainActivity.
    override fun onDestroy() {
        ThreadUtils.getMainHandler().removeCallbacks(toMain)
        super.onDestroy()
    }
}
