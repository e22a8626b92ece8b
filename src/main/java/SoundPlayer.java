/*
 * Plays one sound at a time from numbered resources, with static switches for sound and vibration
 * and a volume of 0 to 100 in steps of 10. play stops and closes any current player before
 * creating the next, and changeVolume applies the new level to whichever player is current.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	private static Player currentPlayer = null;
	private static int volume = 30;

	private static Player createPlayer(int soundId) {
		Player player = null;
		String mime;
		// Bits 24 to 28 pick the format: 11<<24 gives MIDI, 10<<24 MP3, anything else WAV.
		int type = soundId & 0x1F000000;

		if (type == (11 << 24)) {
			mime = "audio/midi";
		} else if (type == (10 << 24)) {
			mime = "audio/mpeg";
		} else {
			mime = "audio/x-wav";
		}

		try {
			player = Manager.createPlayer(ResourceIO.open(soundId), mime);
			// The player is realized before its VolumeControl is requested, so the stored volume
			// applies from the start.
			player.realize();
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null) vc.setLevel(volume);
		} catch (final Exception e) {}

		return player;
	}

	public static void play(int soundId, boolean loop) {
		if (!soundEnabled || soundId == 0) return;

		if (soundEnabled && soundId != 0) {
			stop();
			currentPlayer = createPlayer(soundId);

			try {
				if (loop) currentPlayer.setLoopCount(-1);
				currentPlayer.start();
			} catch (final Exception e) {}
		}
	}

	public static void changeVolume(boolean increase) {
		if (increase) {
			volume += 10;
			if (volume > 100) volume = 100;
		} else {
			volume -= 10;
			if (volume < 0) volume = 0;
		}

		try {
			if (currentPlayer != null) {
				VolumeControl vc = (VolumeControl) currentPlayer.getControl("VolumeControl");
				if (vc != null) vc.setLevel(volume);
			}
		} catch (final Exception e) {}
	}

	public static void stop() {
		Player p = currentPlayer;
		if (p == null) return;

		try {
			p.stop();
		} catch (Exception e) {}

		p.close();
		currentPlayer = null;
	}

	public static void vibrate(int duration) {
		if (!vibrationEnabled) return;
		GameLoop.display.vibrate(duration);
	}
}
