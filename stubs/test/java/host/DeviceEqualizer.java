// Stand-in for the device's equalizer effect: Robolectric's own answers five bands but a level range of
// 0..0 and no presets. This one gives the range and preset names a phone's audio effect reports, and as
// a phone a band at 0 mB and no preset in use (-1) until set; band levels and the chosen preset are kept
// by Robolectric as they are set. A test may set `bands` (AppHost.setUp puts back five).
package host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(Equalizer.class)
public class DeviceEqualizer extends ShadowEqualizer {
    static final String[] PRESETS = {"Normal", "Classical", "Rock"};
    public static short bands = 5;

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer key = parameter.duplicate().order(ByteOrder.nativeOrder());
        int param = key.getInt();
        if (param == Equalizer.PARAM_LEVEL_RANGE) {
            // A fixed range of -1500..1500 mB on every run, where a phone reports the range of its
            // own effect.
            return Optional.of(ByteBuffer.wrap(AudioEffect.concatArrays(
                    AudioEffect.shortToByteArray((short) -1500), AudioEffect.shortToByteArray((short) 1500))));
        } else if (param == Equalizer.PARAM_NUM_BANDS) {
            return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray(bands)));
        } else if (param == Equalizer.PARAM_BAND_LEVEL) {
            return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) 0)));
        } else if (param == Equalizer.PARAM_CURRENT_PRESET) {
            return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) -1)));
        } else if (param == Equalizer.PARAM_GET_NUM_OF_PRESETS) {
            return Optional.of(ByteBuffer.wrap(AudioEffect.shortToByteArray((short) PRESETS.length)));
        } else if (param == Equalizer.PARAM_GET_PRESET_NAME) {
            return Optional.of(ByteBuffer.wrap((PRESETS[key.getInt()] + "\0").getBytes()));
        }
        return super.getDefaultParameter(parameter);
    }
}
