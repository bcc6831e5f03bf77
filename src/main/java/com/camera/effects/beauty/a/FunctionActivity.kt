/*
 * A bare Activity that the subscription screen opens after a confirmed purchase.
 */
package com.camera.effects.beauty.a

import android.app.Activity

class FunctionActivity : Activity()
