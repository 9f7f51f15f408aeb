/**
 * Thread whose single run passes the shared static GameUtils.state to the stored GameUtils
 * instance's apply, then calls GameUtils.sleep(50) before ending.
 */
final class GClosure extends Thread {
    private final GameUtils gameUtils;
    GClosure(GameUtils gameUtils) {
        this.gameUtils = gameUtils;
    }
    public final void run() {
        gameUtils.apply(GameUtils.state);
        GameUtils.sleep(50);
    }
}
