/*
 * Plays the bundled click MIDI, creating the Player on the first call and reusing it afterwards.
 */
package alroren;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class e {
    private Player player = null;

    final void play() throws Exception {
	if (player == null) {
	    player = Manager.createPlayer(getClass().getResourceAsStream("/click.mid"), "audio/midi");
	}
	player.start();
    }
}
