package dj.mono.engine

import dj.mono.core.AudioMode.FOUR_CHANNEL
import dj.mono.core.AudioMode.PHONE
import dj.mono.core.AudioMode.SPLIT_CUE
import dj.mono.core.AudioMode.TWO_DEVICES
import dj.mono.core.OutDevice
import dj.mono.core.OutputPlan
import org.junit.Assert.assertEquals
import org.junit.Test

class AudioRouterTest {
    @Test fun plansPreferFourChannelsThenTwoDevicesThenSplitCueThenPhone() {
        val usb4 = OutDevice(5, AudioRouter.TYPE_USB_DEVICE, "usb", intArrayOf())
        val usb2 = OutDevice(6, AudioRouter.TYPE_USB_DEVICE, "usb", intArrayOf(2))
        val headset = OutDevice(3, AudioRouter.TYPE_WIRED_HEADSET, "jack", intArrayOf(2))
        assertEquals(listOf(OutputPlan(FOUR_CHANNEL, 5, 4), OutputPlan(TWO_DEVICES, 5, 2, 3, 2), OutputPlan(SPLIT_CUE, 5, 2), OutputPlan(PHONE, 0, 2)),
            AudioRouter.plans(listOf(headset, usb4), false))
        assertEquals(listOf(OutputPlan(SPLIT_CUE, 6, 2), OutputPlan(PHONE, 0, 2)), AudioRouter.plans(listOf(usb2), true))
        assertEquals(listOf(OutputPlan(SPLIT_CUE, 3, 2), OutputPlan(PHONE, 0, 2)), AudioRouter.plans(listOf(headset), true))
        assertEquals(listOf(OutputPlan(PHONE, 0, 2)), AudioRouter.plans(listOf(headset), false))
    }
}
