/*
 * Tests SoundPlayer's static methods against real sound data. setUp starts the host once, builds a
 * one-second square-wave WAV and a one-note MIDI file with Java Sound, and stores them with
 * Host.put under type-coded ids, along with three bytes under the MPEG id. Each test drives
 * SoundPlayer and reads its private fields, and the player's, through Host.field. tearDown stops
 * any sound and turns both switches back on, so no test leaves static state behind for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sounds made by the test, played through MicroEmulator's players on the null ALSA device that
 * the build sets up.
 */
public class SoundTest {

    /**
     * The three ids differ only in their high byte; the assertions expect WAV, MIDI and MPEG
     * content types for them respectively.
     */
    static final int WAV = 0x04000001, MIDI = 0x0B000001, MPEG = 0x0A000001;

    @BeforeClass
    public static void setUp() throws Exception {
        Host.start();
        byte[] samples = new byte[8000];
        for (int i = 0; i < samples.length; i++) {
            // i % 40 < 20 gives 20 samples at +40 and then 20 at -40, a 40-sample period: at 8000
            // Hz this is a 200 Hz square wave, and 8000 samples last one second.
            samples[i] = (byte) (i % 40 < 20 ? 40 : -40);
        }
        // 8000 Hz, 8-bit, mono, signed, little-endian; with one byte per frame the frame length
        // passed below equals samples.length.
        AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), format, samples.length), AudioFileFormat.Type.WAVE, wav);
        Host.put(WAV, wav.toByteArray());
        // At 24 ticks per quarter note, the note off at tick 48 makes middle C (key 60) last two
        // quarter notes.
        Sequence sequence = new Sequence(Sequence.PPQ, 24);
        Track track = sequence.createTrack();
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
        track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 48));
        ByteArrayOutputStream midi = new ByteArrayOutputStream();
        // Type 0 is a single-track MIDI file, which matches the one track created above.
        MidiSystem.write(sequence, 0, midi);
        Host.put(MIDI, midi.toByteArray());
        // Three bytes are no decodable stream; the first test expects a player without a clip
        // here.
        Host.put(MPEG, new byte[] { 1, 2, 3 });
    }

    @After
    public void tearDown() {
        // SoundPlayer's state is static and shared by all tests, so each test starts from no
        // player and both switches on.
        SoundPlayer.stop();
        SoundPlayer.soundEnabled = true;
        SoundPlayer.vibrationEnabled = true;
    }

    static Player current() throws Exception {
        return (Player) Host.field(SoundPlayer.class, null, "currentPlayer");
    }

    /** MicroEmulator's WAV player reports no state: its Java Sound clip does. */
    static boolean clipOpen(Player wav) throws Exception {
        return ((javax.sound.sampled.Clip) Host.field(wav.getClass(), wav, "clip")).isOpen();
    }

    @Test
    public void playsOneSoundAtATimeByItsTypeBits() throws Exception {
        SoundPlayer.play(WAV, false);
        Player wav = current();
        assertEquals("audio/x-wav", wav.getContentType());
        // The clip is open while the WAV plays; it is closed once the MIDI starts, so only one
        // sound plays at a time.
        assertTrue(clipOpen(wav));
        SoundPlayer.play(MIDI, true);
        assertFalse(clipOpen(wav));
        assertEquals("audio/midi", current().getContentType());
        assertEquals(Player.STARTED, current().getState());
        // Passing true for looping must give a loop count of -1, which means endless.
        assertEquals(new Integer(-1), Host.field(current().getClass(), current(), "iLoopCount"));
        // Java Sound has no MPEG decoder: the host's player gets no clip, and nothing is thrown
        SoundPlayer.play(MPEG, false);
        assertEquals("audio/mpeg", current().getContentType());
        assertNull(Host.field(current().getClass(), current(), "clip"));
    }

    @Test
    public void stopClosesThePlayingSound() throws Exception {
        SoundPlayer.play(MIDI, true);
        Player midi = current();
        SoundPlayer.stop();
        assertEquals(Player.CLOSED, midi.getState());
        assertNull(current());
    }

    @Test
    public void volumeStepsByTenBetweenZeroAndHundred() throws Exception {
        // MicroEmulator's volume control keeps no level, so the player's own is read
        SoundPlayer.play(MIDI, true);
        // Twelve steps of ten would pass 100 from any start, so reading exactly 100 shows the
        // upper clamp.
        for (int i = 0; i < 12; i++) {
            SoundPlayer.changeVolume(true);
        }
        assertEquals(new Integer(100), Host.field(SoundPlayer.class, null, "volume"));
        SoundPlayer.changeVolume(false);
        assertEquals(new Integer(90), Host.field(SoundPlayer.class, null, "volume"));
        // Twelve steps down from 90 would go below zero, so reading 0 shows the lower clamp.
        for (int i = 0; i < 12; i++) {
            SoundPlayer.changeVolume(false);
        }
        assertEquals(new Integer(0), Host.field(SoundPlayer.class, null, "volume"));
    }

    @Test
    public void soundOffAndIdZeroPlayNothing() throws Exception {
        SoundPlayer.soundEnabled = false;
        SoundPlayer.play(WAV, false);
        assertNull(current());
        SoundPlayer.soundEnabled = true;
        // An id of 0 plays nothing, even with sound on.
        SoundPlayer.play(0, false);
        assertNull(current());
    }

    @Test
    public void vibrationGoesToTheDisplayUnlessOff() {
        // With no display, a disabled vibrate must return without touching it; an enabled one
        // throws NullPointerException, which shows it calls the display.
        GameLoop.display = null;
        SoundPlayer.vibrationEnabled = false;
        SoundPlayer.vibrate(100);
        SoundPlayer.vibrationEnabled = true;
        try {
            SoundPlayer.vibrate(100);
            fail("no display to vibrate");
        } catch (NullPointerException expected) {
        }
    }
}
