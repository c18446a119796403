package tags;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

import java.io.File;
import java.io.IOException;

/**
 * Reads the tags of an audio file with jaudiotagger.
 */
public class TagEditor {

    /** Returns the file's tag (null when it has none); any failure to read it is an IOException. */
    public Tag read(File file) throws IOException {
        // Callers see one checked exception type instead of the four thrown by jaudiotagger.
        try {
            return AudioFileIO.read(file).getTag();
        } catch (CannotReadException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            // The original exception stays attached as the cause, so its type and message survive
            // the wrap.
            throw new IOException(e);
        }
    }
}
