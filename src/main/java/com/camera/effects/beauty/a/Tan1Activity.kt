/*
 * Shows a looping video over a two-step offer screen. The first button asks for camera and storage
 * permissions, and only when all are granted does it dim itself and enable the second, subscribe
 * button. BaseUtil.hasSubscribed() chooses the key: "3m" when true, else "6m", used both for the
 * price label and for the purchase. A completed purchase opens FunctionActivity; a cancelled one,
 * or the delayed close button, opens Tan2Activity, and this screen finishes either way.
 */
package com.camera.effects.beauty.a

import android.Manifest
import android.app.Activity
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.BarUtils
import com.blankj.utilcode.util.PermissionUtils
import com.camera.effects.beauty.R
import com.camera.effects.beauty.u.BaseUtil

class Tan1Activity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        BarUtils.transparentStatusBar(this)
        setContentView(R.layout.activity_tan1)

        initView()
        initVideo()
    }

    /**
     * The URI is built from the package name and the raw resource id, so the clip comes from the
     * app's own resources. The completion listener is set before start so that each time the clip
     * ends it starts again.
     */
    private fun initVideo() {
        // raw video resource id
        val videoUrl: String =
            "android.resource://" + this.packageName + "/" + R.raw.tan1
        val videoURI: Uri = Uri.parse(videoUrl)
        video.setOnCompletionListener(MyPlayerOnCompletionListener())
        video.setVideoURI(videoURI)
        video.start()
    }

    /**
     * These views are looked up lazily on first use, so none may be read before setContentView in
     * onCreate.
     */
    val open by lazy { findViewById<View>(R.id.tan1_open) }
    val sub by lazy { findViewById<View>(R.id.tan1_sub) }
    val rf1 by lazy { findViewById<View>(R.id.rf_1) }
    val rf2 by lazy { findViewById<View>(R.id.rf_2) }
    val tvPrice by lazy { findViewById<TextView>(R.id.tv_price) }
    private val video by lazy { findViewById<VideoView>(R.id.video) }
    private val close by lazy { findViewById<ImageView>(R.id.close) }
    private val cllt by lazy { findViewById<View>(R.id.cl_lt) }

    /**
     * Starts with the subscribe step dimmed, disabled and its marker hidden; a full permission
     * grant swaps the two steps.
     */
    private fun initView() {
        sub.alpha = 0.3f //设置透明度
        sub.isEnabled = false //点击无效
        rf2.visibility = View.INVISIBLE

        if (BaseUtil.hasSubscribed()) {
            tvPrice.text =
                getString(R.string.main_price, BaseUtil.getSkuPrice("3m"), "3months")
        } else {
            tvPrice.text =
                getString(R.string.main_price, BaseUtil.getSkuPrice("6m"), "6months")
        }

        close.visibility = View.GONE
        // For the first 3000 ms close is gone, so tan2 cannot be reached through it.
        close.postDelayed({ close.visibility = View.VISIBLE }, 3000)
        close.setOnClickListener { tan2() }
        // cl_lt starts the purchase directly, even while sub is still disabled.
        cllt.setOnClickListener { doSub() }
        open.setOnClickListener {
            PermissionUtils.permission(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .callback(object : PermissionUtils.SingleCallback {
                    override fun callback(isAllGranted: Boolean, granted: MutableList<String>, deniedForever: MutableList<String>, denied: MutableList<String>) {
                        // If any permission is refused, nothing changes and open stays tappable
                        // for another request.
                        if (isAllGranted) {
                            open.alpha = 0.3f //设置透明度
                            open.isEnabled = false //点击无效
                            rf1.visibility = View.INVISIBLE
                            sub.alpha = 1.0f //设置透明度
                            sub.isEnabled = true

                            rf2.visibility = View.VISIBLE
                            tvPrice.visibility = View.VISIBLE

                        }
                    }
                }).request()
        }

        sub.setOnClickListener { doSub() }
    }

    /**
     * Both branches differ only in the key, "3m" or "6m". Success and cancel each start the next
     * activity before finishing this one.
     */
    private fun doSub() {
        if (BaseUtil.hasSubscribed()) {
            BaseUtil.subscribe(this, "3m", {
                ActivityUtils.startActivity(FunctionActivity::class.java)
                finish()
            }, onCancel = { tan2() })
        } else {
            BaseUtil.subscribe(this, "6m", {
                ActivityUtils.startActivity(FunctionActivity::class.java)
                finish()
            }, onCancel = { tan2() })
        }
    }

    private fun tan2() {
        ActivityUtils.startActivity(Tan2Activity::class.java)
        finish()
    }

    override fun onPause() {
        super.onPause()
        video.pause()
    }

    override fun onResume() {
        super.onResume()
        video.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        video.stopPlayback()
    }

    // The clip plays again from its start each time it ends.
    inner class MyPlayerOnCompletionListener : MediaPlayer.OnCompletionListener {
        override fun onCompletion(mp: MediaPlayer?) {
            video.start()
        }
    }
}
