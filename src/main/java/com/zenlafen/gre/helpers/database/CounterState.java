package com.zenlafen.gre.helpers.database;

/**
 * Holds two ints and a flag, which default to 0 and false until set.
 */
public class CounterState {
    private int firstValue;
    private int secondValue;

    private boolean flag;

    public int getSecondValue() {
        return secondValue;
    }

    public int getFirstValue() {
        return firstValue;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void setSecondValue(int secondValue) {
        this.secondValue = secondValue;
    }

    public void setFirstValue(int firstValue) {
        this.firstValue = firstValue;
    }
}
