// Stand-in for the device's bass boost effect: Robolectric has none of its own, and its generic effect
// answers every parameter with four bytes, more than the strength's two. The strength starts at 0 and
// is kept by Robolectric as it is set.
package host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(BassBoost.class)
public class DeviceBassBoost extends ShadowAudioEffect {

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        if (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt() == BassBoost.PARAM_STRENGTH) {
            return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
        }
        return super.getDefaultParameter(parameter);
    }
}
