package com.welvirel.tl.ss.music.tagEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ssms.slc.oneui3.R;
import com.welvirel.stubs.TestLibrary;
import com.welvirel.tl.ss.music.library.MediaLibrary;
import com.welvirel.tl.ss.music.model.Song;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class Id3TagEditorActivityTest {

    /** Twenty silent MPEG-1 layer III frames: 128 kbit/s, 44.1 kHz, mono, 417 bytes each. */
    private File mp3(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int i = 0; i < 20; i++) {
                // The frame length is 144 × 128000 / 44100 = 417.9, floored to 417 with no padding
                // byte. The bytes after the header stay zero.
                byte[] frame = new byte[417];
                frame[0] = (byte) 0xFF;
                frame[1] = (byte) 0xFB;
                frame[2] = (byte) 0x90;
                frame[3] = (byte) 0xC0;
                out.write(frame);
            }
        }
        return file;
    }

    @Test
    public void changedTitleAndArtistAreWrittenIntoTheFileAndShowInTheLists() throws Exception {
        TestLibrary library = new TestLibrary();
        // The library row gives the song lists something to show the new tags in.
        library.song(1, "Old", "Album", 3, "Someone", 5, library.rockFolder, 1000);
        File song = mp3(new File(library.rockFolder, "Old.mp3"));
        // The album id is the same 3 the library row was given.
        Intent intent = new Intent().putExtra("SONG_PATH", song.getPath()).putExtra("ALBUM_ID", 3L);
        ActivityController<Id3TagEditorActivity> controller =
                Robolectric.buildActivity(Id3TagEditorActivity.class, intent).setup();
        Id3TagEditorActivity activity = controller.get();
        // a blank title is refused, and nothing is written
        ((EditText) activity.findViewById(R.id.edit_title)).setText(" ");
        activity.findViewById(R.id.button_save).performClick();
        assertEquals(activity.getString(R.string.tag_title_required), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The library still holds the old title, so nothing was saved.
        assertEquals("Old", MediaLibrary.getSongs("SONGS", "").get(0).title);

        ((EditText) activity.findViewById(R.id.edit_title)).setText("New Title");
        ((EditText) activity.findViewById(R.id.edit_artist)).setText("New Artist");
        ((EditText) activity.findViewById(R.id.edit_track)).setText("4");
        activity.findViewById(R.id.button_save).performClick();

        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        // The tags are read back from the file itself, not only from the library.
        Tag tag = AudioFileIO.read(song).getTag();
        assertEquals("New Title", tag.getFirst(FieldKey.TITLE));
        assertEquals("New Artist", tag.getFirst(FieldKey.ARTIST));
        assertEquals("4", tag.getFirst(FieldKey.TRACK));
        Song listed = MediaLibrary.getSongs("SONGS", "").get(0);
        assertEquals("New Title", listed.title);
        assertEquals("New Artist", listed.artist);
        // The track is typed as the text "4" and listed as the number 4.
        assertEquals(4, listed.trackNumber);
    }
}
