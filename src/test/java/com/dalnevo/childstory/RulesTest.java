package com.dalnevo.childstory;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that the jobs rest on: parsing, the database, caching and the time labels. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DatabaseAdapter.DATABASE_NAME = "rules.db";
        Statistics.ROOT = context.getFilesDir().getPath();
        MainActivity.audios = new ArrayList<>();
    }

    private static Audio audio(int id, String title) {
        Audio audio = new Audio();
        audio.setId(id);
        audio.setTitle(title);
        audio.setThumbnail("http://localhost/" + id + ".mp3");
        return audio;
    }

    private static ArrayList<Integer> ids(ArrayList<Audio> audios) {
        ArrayList<Integer> ids = new ArrayList<>();
        for (Audio audio : audios)
            ids.add(audio.getId());
        return ids;
    }

    @Test
    public void jsonParserReadsTheServiceArrayAndGivesNothingForABadBody() {
        ArrayList<Audio> audios = JsonParser.jsonToAudios(
                "[{\"id\":7,\"title\":\"شیر\",\"audio\":\"7 شیر.mp3\",\"thumbnail\":\"http://h/7.mp3\"}]");
        assertEquals(1, audios.size());
        assertEquals(7, audios.get(0).getId());
        assertEquals("شیر", audios.get(0).getTitle());
        assertEquals("7 شیر.mp3", audios.get(0).getAudio());
        assertEquals("http://h/7.mp3", audios.get(0).getThumbnail());

        assertTrue(JsonParser.jsonToAudios("").isEmpty());
        assertTrue(JsonParser.jsonToAudios("[{\"id\":1}]").isEmpty());
    }

    @Test
    public void databaseReplacesARowOfTheSameIdAndUpdatesTheDownloadFlag() {
        DatabaseAdapter db = new DatabaseAdapter(context);
        Audio first = audio(1, "old");
        first.setDownload(true);
        db.addAudio(first);
        db.addAudio(audio(1, "new"));
        db.addAudio(audio(2, "other"));

        ArrayList<Audio> stored = db.getAllAudios();
        assertEquals(Arrays.asList(1, 2), ids(stored));
        assertEquals("new", stored.get(0).getTitle());
        assertFalse(stored.get(0).isDownload());

        Audio shown = audio(2, "other");
        MainActivity.audios.add(shown);
        db.update(true, 2);
        assertEquals(Arrays.asList(2), ids(db.getDownloadedList()));
        assertTrue(shown.isDownload());
        db.update(false, 2);
        assertTrue(db.getDownloadedList().isEmpty());
        assertFalse(shown.isDownload());
    }

    @Test
    public void cacheStoresOnlyAudiosNotYetStoredWithTheirFile() throws Exception {
        DatabaseAdapter db = new DatabaseAdapter(context);
        Audio kept = audio(1, "kept");
        kept.setCachedThumbnail("stored path");
        db.addAudio(kept);
        db.addAudio(audio(2, "no file"));
        assertTrue(new File(Statistics.ROOT, "1.mp3").createNewFile());

        ArrayList<Audio> served = new ArrayList<>(Arrays.asList(audio(1, "kept"), audio(2, "no file"), audio(3, "new")));
        AudioManager.cacheAudios(context, served);

        assertEquals(Arrays.asList(2, 3), ids(AudioManager.newAudios));
        assertEquals("stored path", served.get(0).getCachedThumbnail());
        assertEquals(Statistics.ROOT + "/3.mp3", served.get(2).getCachedThumbnail());
        assertEquals(Arrays.asList(1, 2, 3), ids(new DatabaseAdapter(context).getAllAudios()));
    }

    @Test
    public void timeStringShowsMinutesAndSecondsAndDropsHours() {
        assertEquals("02:05", Utils.getTimeString(125000));
        assertEquals("02:05", Utils.getTimeString(3725000));
        assertEquals("00:00", Utils.getTimeString(999));
    }
}
