package com.ixratix.jixunying

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun comesUp() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("AI集训营", activity.getString(R.string.app_name))
    }
}
