/*
 * Mutable pair of the current game score and the best score, built from and passed to score
 * storage.
 */
package com.md.numunite.Model;

public class ScoreItem {
    private int score;
    private int best;

    public ScoreItem(int score, int best) {
        this.score = score;
        this.best = best;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getBest() {
        return best;
    }

    public void setBest(int best) {
        this.best = best;
    }

    /**
     * Raises only the current score; best never changes here and moves only through setBest.
     */
    public void addScore(int points) {
        this.score += points;
    }
}
