/*
 * Holds the immutable settings of one challenge run; the private constructor leaves the create
 * factory as the only way to build one, and GameActivity.notifyRunChallenge hands instances to the
 * engine.
 */
package com.soltenia.speedx.gamedata;

/**
 * The settings of one challenge run. A result of -1 means the player has not raced it yet.
 */
public class ChallengeModeConfig
{
    public final int difficulty;
    public final boolean direct;
    public final long challengeId;
    public final long randomSeed;
    public final int contenderResult;
    public final int result;
    public final int stake;

    /**
     * Every field is final, so a config cannot change after create returns it.
     */
    private ChallengeModeConfig(int difficulty, boolean direct, long challengeId, long randomSeed,
                                int contenderResult, int result, int stake)
    {
        this.difficulty = difficulty;
        this.direct = direct;
        this.challengeId = challengeId;
        this.randomSeed = randomSeed;
        this.contenderResult = contenderResult;
        this.result = result;
        this.stake = stake;
    }

    public static ChallengeModeConfig create(int difficulty, boolean direct, long challengeId,
                                             long randomSeed, int contenderResult, int result, int stake)
    {
        return new ChallengeModeConfig(difficulty, direct, challengeId, randomSeed, contenderResult,
                                       result, stake);
    }
}
