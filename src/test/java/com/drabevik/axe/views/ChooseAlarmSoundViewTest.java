/*
 * Exercises the sound chooser end to end through AppDriver, starting from the alarm list. device()
 * fills the fake media store with two alarm sounds, one ringtone and seventeen music tracks, and
 * records every MediaPlayer the app creates. Each test then walks from the editor into the
 * chooser, picks or clears a sound, and checks both the '|'-joined screen text and the saved
 * Alarm. The first tap on a list asks for the audio permission, so the tests answer it and tap
 * again.
 */
package com.drabevik.axe.views;

import static com.drabevik.axe.views.AppDriver.*;
import static org.junit.Assert.*;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import com.drabevik.axe.alarms.Alarm;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The sound chooser, opened from the editor's sound row, on the device's media store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp")
public class ChooseAlarmSoundViewTest {
	/**
	 * Every MediaPlayer created during a test, in creation order; the last one is the player the
	 * play button just started.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	/**
	 * The content Uri the media store gave Blue Moon, compared later with the player's data source
	 * and with the saved alarm.
	 */
	private Uri moon;

	@Before
	public void device() {
		// Marks external storage as mounted before any track is added to the external volume.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppDriver.Media.add("internal", "Beep", "is_alarm");
		AppDriver.Media.add("internal", "Bell", "is_alarm");
		AppDriver.Media.add("internal", "Ring One", "is_ringtone");
		moon = AppDriver.Media.add("external", "Blue Moon", "is_music");
		// Sixteen tracks, Song A to Song P, which with Blue Moon is more than the first page
		// shows, so Song P appears only after scrolling.
		for (int i = 0; i < 16; i++) AppDriver.Media.add("external", "Song " + (char) ('A' + i), "is_music");
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(mp));
	}

	@Test
	public void soundsFromTheListsPlayAndComeBackToTheAlarm() throws Exception {
		AppDriver d = AppDriver.openList();
		d.click(LIST_NEW);
		assertTrue(d.text(), d.text().contains("|SOUND|Beep|")); // the first sound on the device, until one is chosen
		d.click(EDIT_SOUND);
		assertEquals("ALARM SOUND|Cancel|Done|SILENT|ALARMS|RINGTONES|MUSIC|", d.text());
		d.click(SOUND_ALARMS); // asks for the audio files first
		d.answerPermission(true);
		d.click(SOUND_ALARMS);
		assertTrue(d.text(), d.text().contains("|ALARMS|Beep|Bell|RINGTONES|"));
		d.click(SOUND_RINGTONES);
		assertTrue(d.text(), d.text().contains("|RINGTONES|Ring One|MUSIC|"));
		d.click(SOUND_MUSIC);
		// The empty field between MUSIC and Blue Moon is the search box, which type("moon") fills
		// below.
		assertTrue(d.text(), d.text().contains("|MUSIC||Blue Moon|Song A|"));
		assertFalse(d.text().contains("Song P")); // the next page comes at the bottom
		// Scrolling the first ScrollView far past its end reaches the bottom and brings in the
		// next page; idle lets that load finish before the text is read.
		all(d.screen(), ScrollView.class).get(0).scrollTo(0, 100000);
		d.idle();
		assertTrue(d.text().endsWith("|Song O|Song P|"));
		d.type("moon");
		// Lower-case "moon" still matches "Blue Moon", leaving it as the only music entry.
		assertTrue(d.text(), d.text().endsWith("|MUSIC|moon|Blue Moon|"));
		d.click("Blue Moon");
		// The play button sits in the same row as the title, so it is found through the title's
		// parent.
		View play = ((View) byText(d.screen(), "Blue Moon").getParent()).findViewById(SOUND_PLAY);
		d.click(play);
		MediaPlayer p = players.get(players.size() - 1);
		assertTrue(Shadows.shadowOf(p).isReallyPlaying());
		assertEquals(DataSource.toDataSource(d.activity, moon), Shadows.shadowOf(p).getDataSource());
		d.png("sound-playing");
		// A second tap on the same button stops playback and releases the player, which leaves it
		// in END.
		d.click(play);
		assertEquals(ShadowMediaPlayer.State.END, Shadows.shadowOf(p).getState());
		d.click(SOUND_DONE);
		assertTrue(d.screen() instanceof EditAlarmView);
		assertTrue(d.text(), d.text().contains("|SOUND|Blue Moon|"));
		d.click(EDIT_FADE_IN);
		d.png("edit-sound");
		d.click(EDIT_DONE);
		Alarm a = d.saved("Alarm 1");
		// The pick is stored both as the media Uri and as a file name, here Blue_Moon.ogg.
		assertEquals(moon.toString(), a.getMelodyUriString());
		assertEquals("Blue_Moon.ogg", a.getMelodyFilename());
		assertTrue(a.isVolumeFadeIn());
		d.clickRow(0); // the saved sound is looked up again by name
		assertTrue(d.text(), d.text().contains("|SOUND|Blue Moon|"));
	}

	@Test
	public void noSoundAndCancel() throws Exception {
		AppDriver d = AppDriver.openList();
		d.click(LIST_NEW);
		d.click(EDIT_TIMER);
		d.click(EDIT_SOUND);
		assertTrue(d.text().startsWith("TIMER SOUND|"));
		d.click(SOUND_NONE);
		d.click(SOUND_DONE);
		assertTrue(d.text(), d.text().contains("|SOUND|SILENT|"));
		assertFalse(all(d.screen(), CompoundButton.class).get(2).isEnabled()); // no fade-in without a sound
		d.click(EDIT_SOUND);
		d.click(SOUND_ALARMS);
		d.answerPermission(true);
		d.click(SOUND_ALARMS);
		d.click("Bell");
		// Cancel throws away the pick of Bell, so the sound stays SILENT as it was before the
		// chooser opened.
		d.click(SOUND_CANCEL);
		assertTrue(d.text(), d.text().contains("|SOUND|SILENT|"));
		d.click(EDIT_DONE);
		// A silent sound is saved as a null Uri.
		assertNull(d.saved("Timer 1").getMelodyUriString());
	}
}
