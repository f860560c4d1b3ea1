package com.md.numunite.Model;

/**
 * A board cell or a tray block: its t_blocks row id, its number (0 is empty) and its pixel
 * position on the screen.
 */
public class BlockItem {
    private int id;
    private int num;
    private int x;
    private int y;

    public BlockItem(int id, int num) {
        this.id = id;
        this.num = num;
    }

    public int getId() {
        return id;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }
}
