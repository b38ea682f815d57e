/**
 * LevelChecker's rule on the score page: seat 1 passes while its total, in thousands, has not
 * fallen below the 300000 that every seat starts a game with.
 */
final class ScoreRule {
    static final int START_THOUSANDS = 300;

    static boolean passes(int thousands) {
        return thousands >= START_THOUSANDS;
    }
}
