package xyz.teltarix.skyboard

import android.app.Activity

class LocationActivity : Activity()
