/*
 * Wraps a MIDP media Player for one bundled sound resource, with the content type chosen from the
 * path's extension. playState tracks stopped, paused or playing, and loopFlag remembers whether
 * the last start was a loop so that resume restarts the same way. With preload the player is built
 * once in the constructor; otherwise play and loop build it on demand and playerUpdate closes it.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class AudioPlayer implements PlayerListener {
	
	private Player player;
	// playState: 0 = stopped, 1 = paused, 2 = playing
	private int playState, loopFlag;
	private CharBuffer source;
	static boolean enabled = true;
	private boolean preload;
	
	private static String wavType = "audio/x-wav";
	private static String midiType = "audio/midi";
	private static String mp3Type = "audio/mp3";
	
	public AudioPlayer(String file, boolean preload) {
		source = CharBuffer.create();
		this.preload = preload;
		source.setPath(file);
		
		if (this.preload) {
			load();
		}
	}
	
	private void load() {
		InputStream stream = Application.getResourceAsStream(source.toString());
		if (stream == null) {
			Application.resourceNotFoundException(source.toString());
			return;
		}
		
		String type = null;
		
		// Each extension may appear anywhere in the path and they are tested in the order wav,
		// mid, mp3, so "a.mid" gets the MIDI type. With none of them the stream is closed and
		// player stays null, so later calls do nothing.
		if (source.indexOf(".wav") != -1) {
			type = wavType;
		} else if (source.indexOf(".mid") != -1) {
			type = midiType;
		} else if (source.indexOf(".mp3") != -1) {
			type = mp3Type;
		}
		
		if (type != null) {
			try {
				player = Manager.createPlayer(stream, type);
				
				if (player != null) {
					player.realize();

					player.prefetch();

					player.addPlayerListener(this);
				
				}	
			} catch (Exception e) {
				// A player that could not be realized or prefetched is closed, not kept.
				release();
			}
		} else {
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}
	
	private void release() {
		if (player != null) {
			player.removePlayerListener(this);
			player.close();
			player = null;
		}
	}
	
	public final void dispose() {
		release();
		
		if (source != null) {
			source.release();
			source = null;
		}
	}
	
	public final boolean isPlaying() {
		if (enabled && player != null) {
			if (playState == 2)
				return true;
		}
		
		return false;
	}
	
	public final void play() {
		// Without preload, a play, loop or resume builds a new player from the resource when none
		// is held; playerUpdate closes it again on end of media or stop.
		if (!preload && player == null) {
			load();
		}
		
		if (enabled)
		if (player != null)
		if (playState != 2) {
			// From paused the loop count is left alone so start continues the same run; from
			// stopped it is reset to one pass.
			if (playState != 1) {
				player.setLoopCount(1);	
			}
			
			try {
				player.start();
				// State changes only after start succeeds; a failed start leaves it as it was.
				playState = 2;
				loopFlag = 0;
			} catch (Exception e) {
			}
		}
	}
	
	public final void loop() {
		if (!preload && player == null) {
			load();
		}
		
		if (enabled)
		if (player != null)
		if (playState != 2) {
			// Without preload, a pause has already closed the player through the STOPPED event, so
			// the rebuilt one needs its loop count set again.
			if (playState != 1 || !preload) {
				player.setLoopCount(-1);	
			}
			
			try {
				player.start();
				playState = 2;
				loopFlag = 1;
			} catch (Exception e) {
			}
		}
	}
	
	public final void stop() {
		if (enabled)
		if (player != null)
		if (playState != 0)
		try {
			player.stop();
			playState = 0;
		} catch (Exception e) {
		}
	}
	
	public final void pause() {
		if (enabled)
		if (playState == 2)
		if (player != null) {
			try {
				player.stop();
				playState = 1;
			} catch (Exception e) {				
			}
		}
	}
	
	public final void resume() {
		if (enabled)
		if (playState == 1) {
			if (loopFlag == 1) {
				loop();
			} else {
				play();
			}
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData) {
		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			// A looping player plays without end, so only a one-shot play returns to stopped here,
			// and a player still looping is kept.
			if (loopFlag == 0) playState = 0;			

			if (!preload && playState != 2) {
				release();
			}
		} else
		if (event.equals(PlayerListener.STOPPED)) {
			// Both pause and stop deliver STOPPED, so without preload a later resume rebuilds the
			// player and plays from the start of the resource.
			if (!preload) {
				release();
			}
		}
	}
}
