/*
 * Keeps each AudioPlayer started through play or loop in a list, so that stop, pause and resume
 * reach all of them, last added first. stop also empties the list, while pause and resume keep it.
 * setSoundEnabled sets a static flag on AudioPlayer, so it is shared by every registry.
 */
package unnamed;

public final class SoundRegistry {

    public ObjectList items = new ObjectList(16);

    public static void setSoundEnabled(boolean enabled) {
        AudioPlayer.enabled = enabled;
    }

    public final void play(AudioPlayer player) {
        this.items.add(player);
        player.play();
    }

    public final void loop(AudioPlayer player) {
        this.items.add(player);
        player.loop();
    }

    public final void stop() {
        for (int index2 = this.items.size - 1; index2 >= 0; index2--) {
            ((AudioPlayer) this.items.get(index2)).stop();
        }
        this.items.clear();
    }

    public final void pause() {
        for (int index2 = this.items.size - 1; index2 >= 0; index2--) {
            ((AudioPlayer) this.items.get(index2)).pause();
        }
    }

    public final void resume() {
        for (int index2 = this.items.size - 1; index2 >= 0; index2--) {
            ((AudioPlayer) this.items.get(index2)).resume();
        }
    }
}
