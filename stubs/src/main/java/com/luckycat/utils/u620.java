package com.luckycat.utils;

/**
 * Stand-in for the app runtime's string hider: the code keeps its own texts as tokens behind
 * this call. This stand-in does not decode them and hands every token back unchanged.
 */
public class u620 {
    public static String ֏(String text) {
        return text;
    }
}
