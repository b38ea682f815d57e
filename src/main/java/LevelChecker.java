/**
 * Sets Config.checkResult to 1 when ScoreRule.passes accepts playerScores[0] / 1000, else to 2.
 */
final class LevelChecker implements Runnable {
    LevelChecker(GameLoop g) {
    }

    public final void run() {
        int level = Config.playerScores[0];
        if(!ScoreRule.passes(level / 1000)) {
            Config.checkResult = 2;
        } else {
            Config.checkResult = 1;
        }
    }
}
