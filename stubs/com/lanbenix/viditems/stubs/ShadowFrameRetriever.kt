// Stand-in for the device's video decoder, a Robolectric shadow for the test and start only.
// Robolectric's ShadowMediaMetadataRetriever gives a registered frame only for its exact time;
// this one gives a new copy of the frame registered at or before the asked time, as a decoder
// seeking to the previous sync frame does.
package com.lanbenix.viditems.stubs

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@Implements(MediaMetadataRetriever::class)
class ShadowFrameRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? {
        val frames = ReflectionHelpers.getStaticField<Map<DataSource, Map<Long, Bitmap>>>(
            ShadowMediaMetadataRetriever::class.java, "frames")
        val own = frames[ReflectionHelpers.getField<DataSource>(this, "dataSource")] ?: return null
        val frame = own.filterKeys { it <= timeUs }.maxByOrNull { it.key }?.value
        return frame?.copy(frame.config!!, false)
    }
}
